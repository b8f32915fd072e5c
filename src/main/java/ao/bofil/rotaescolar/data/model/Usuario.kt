/*
 * Immutable user record; telefone and estado may be omitted and then stay null.
 */
package ao.bofil.rotaescolar.data.model

data class Usuario(
    val id: Int,
    val nome: String,
    val email: String,
    val perfil: String,
    val telefone: String? = null,
    val estado: String? = null
)
