/*
 * School record requiring id and nome; tipo and endereco default to null.
 */
package ao.bofil.rotaescolar.data.model

data class Escola(
    val id: Int,
    val nome: String,
    val tipo: String? = null,
    val endereco: String? = null
)
