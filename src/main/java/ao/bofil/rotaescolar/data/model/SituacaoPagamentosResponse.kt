/*
 * Wraps a sucesso flag with a list of SituacaoAluno that defaults to empty.
 */
package ao.bofil.rotaescolar.data.model

data class SituacaoPagamentosResponse(
    val sucesso: Boolean,
    val alunos: List<SituacaoAluno> = emptyList()
)
