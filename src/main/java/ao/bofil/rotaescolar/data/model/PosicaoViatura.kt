/*
 * Holds a latitude, longitude and atualizado_em string, all nullable and null by default.
 */
package ao.bofil.rotaescolar.data.model

data class PosicaoViatura(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val atualizado_em: String? = null
)
