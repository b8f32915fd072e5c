package ao.bofil.rotaescolar.data.model

/**
 * Resposta da área de pagamentos
 */
data class AreaPagamentosResponse(
    val sucesso: Boolean,
    val alunos: List<AlunoAreaPagamento> = emptyList(),
    val tem_mais_de_um_filho: Boolean = false
)
