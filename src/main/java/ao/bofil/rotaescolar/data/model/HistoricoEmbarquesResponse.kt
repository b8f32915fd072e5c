package ao.bofil.rotaescolar.data.model

// ========== HISTÓRICO DE EMBARQUES ==========
data class HistoricoEmbarquesResponse(
    val sucesso: Boolean,
    val historico: List<EmbarqueHistoricoItem> = emptyList()
)
