package ao.bofil.rotaescolar.data.model

/**
 * Resumo de mensalidade pendente.
 */
data class MensalidadePendente(
    val id: Int,
    val referencia_periodo: String,
    val valor: String,
    val data_vencimento: String,
    val estado: String
)
