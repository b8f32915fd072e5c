/*
 * Function object returning a payment-situation response's alunos list as is, usable wherever a
 * mapping lambda fits.
 */
package ao.bofil.rotaescolar.data.repository

import ao.bofil.rotaescolar.data.model.SituacaoAluno
import ao.bofil.rotaescolar.data.model.SituacaoPagamentosResponse

internal object AlunosDaSituacaoPagamentos : (SituacaoPagamentosResponse) -> List<SituacaoAluno>? {
    override fun invoke(it: SituacaoPagamentosResponse): List<SituacaoAluno>? = it.alunos
}
