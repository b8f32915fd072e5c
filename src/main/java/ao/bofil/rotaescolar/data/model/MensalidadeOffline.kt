package ao.bofil.rotaescolar.data.model

/**
 * Versão leve de mensalidade para uso offline.
 */
data class MensalidadeOffline(
    val estado: String,
    val referencia_periodo: String,
    val data_vencimento: String,
    val valor: String? = null,
    val tipo_trajeto: String? = null
)
