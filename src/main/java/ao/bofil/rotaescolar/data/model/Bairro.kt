/*
 * Immutable neighbourhood record; municipio and zona default to null when not supplied.
 */
package ao.bofil.rotaescolar.data.model

data class Bairro(
    val id: Int,
    val nome: String,
    val municipio: String? = null,
    val zona: String? = null
)
