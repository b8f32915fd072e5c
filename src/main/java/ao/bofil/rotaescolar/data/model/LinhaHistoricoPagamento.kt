/*
 * One payment-history row: period, state and its label are required, while amount, date, reference
 * and method may be null.
 */
package ao.bofil.rotaescolar.data.model

data class LinhaHistoricoPagamento(
    val referencia_periodo: String,
    val periodo_extenso: String,
    val valor: Double? = null,
    val data: String? = null,
    val referencia: String? = null,
    val metodo: String? = null,
    val estado: String,
    val estado_label: String
)
