/*
 * Carries a latitude/longitude pair; em_viagem defaults to true unless set explicitly.
 */
package ao.bofil.rotaescolar.data.model

data class PosicaoRequest(
    val latitude: Double,
    val longitude: Double,
    val em_viagem: Boolean = true
)
