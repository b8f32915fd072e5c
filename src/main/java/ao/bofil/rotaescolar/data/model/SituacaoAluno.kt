/*
 * Groups one aluno with its mensalidades, totals, acesso and historico; only aluno is required,
 * both lists default to empty, both totals to zero, and the rest to null.
 */
package ao.bofil.rotaescolar.data.model

data class SituacaoAluno(
    val aluno: AlunoResumo,
    val mensalidades: List<LinhaMensalidade> = emptyList(),
    val dias_restantes_mes_atual: Int? = null,
    val total_dividas: Int = 0,
    val total_pagas: Int = 0,
    val acesso: AcessoPagamento? = null,
    val historico: List<LinhaHistoricoPagamento> = emptyList()
)
