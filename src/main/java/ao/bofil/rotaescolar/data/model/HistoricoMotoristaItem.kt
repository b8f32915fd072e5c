package ao.bofil.rotaescolar.data.model

// ========== HISTÓRICO ==========
data class HistoricoMotoristaItem(
    val id: Int,
    val aluno_id: Int,
    val rota_id: Int? = null,
    val tipo: String,
    val resultado: String,
    val motivo_negado: String? = null,
    val data_hora: String,
    val aluno_nome: String,
    val rota_nome: String? = null,
    val ponto_recolha_nome: String? = null
)
