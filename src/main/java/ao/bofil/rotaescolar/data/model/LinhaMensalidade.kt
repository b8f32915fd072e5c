/*
 * One monthly-fee row with every field required; valor is held as text, unlike the Double amounts
 * elsewhere.
 */
package ao.bofil.rotaescolar.data.model

data class LinhaMensalidade(
    val id: Int,
    val referencia_periodo: String,
    val mes_extenso: String,
    val valor: String,
    val estado: String,
    val data_vencimento: String,
    val cor: String,
)
