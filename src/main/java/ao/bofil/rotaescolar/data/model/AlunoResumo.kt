package ao.bofil.rotaescolar.data.model

/**
 * Resumo do aluno
 * Versão simplificada que não inclui rotas, preços, etc.
 */
data class AlunoResumo(
    val id: Int,
    val nome: String,
    val escola_nome: String? = null
)
