package ao.bofil.rotaescolar.data.model

/**
 * Resposta com a lista de mensalidades.
 */
data class MensalidadesResponse(
    val sucesso: Boolean,
    val mensalidades: List<Mensalidade> = emptyList()
)
