package ao.bofil.rotaescolar.data.model

/**
 * Dados do aluno validado
 */
data class AlunoValidado(
    val id: Int,
    val nome: String,
    val foto_aluno_path: String?,
    val condicao_especial: String?,
    val rota_id: Int?,
    val escola_nome: String? = null,
    val turma_turno: String? = null,
    val turno: String? = null,
    val rota_nome: String? = null,
    val ponto_recolha_nome: String? = null
)
