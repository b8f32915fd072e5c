/*
 * Function object returning a payment-situation response's sucesso flag, usable wherever a lambda
 * is expected.
 */
package ao.bofil.rotaescolar.data.repository

import ao.bofil.rotaescolar.data.model.SituacaoPagamentosResponse

internal object SucessoDaSituacaoPagamentos : (SituacaoPagamentosResponse) -> Boolean? {
    override fun invoke(it: SituacaoPagamentosResponse): Boolean? = it.sucesso
}
