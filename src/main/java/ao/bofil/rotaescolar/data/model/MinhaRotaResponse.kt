package ao.bofil.rotaescolar.data.model

// ========== ROTAS ==========
data class MinhaRotaResponse(
    val sucesso: Boolean,
    val rotas: List<Rota> = emptyList()
)
