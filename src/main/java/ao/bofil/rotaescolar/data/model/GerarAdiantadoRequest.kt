package ao.bofil.rotaescolar.data.model

// ========== CLASSES DE PAGAMENTO ==========
data class GerarAdiantadoRequest(
    val aluno_id: Int,
    val quantidade_meses: Int? = null,
    val meses: List<String>? = null
)
