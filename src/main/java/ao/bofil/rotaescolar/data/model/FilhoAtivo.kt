/*
 * Holds an id and a name together as an immutable value.
 */
package ao.bofil.rotaescolar.data.model

data class FilhoAtivo(
    val id: Int,
    val nome: String
)
