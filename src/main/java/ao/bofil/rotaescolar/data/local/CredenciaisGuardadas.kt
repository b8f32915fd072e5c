/*
 * Pairs an identificador with a password in a data class.
 */
package ao.bofil.rotaescolar.data.local

data class CredenciaisGuardadas(
    val identificador: String,
    val password: String
)
