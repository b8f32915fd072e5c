/*
 * Location reply where disponivel defaults to false, and mensagem and posicao default to null when
 * omitted.
 */
package ao.bofil.rotaescolar.data.model

data class LocalizacaoFilhoResponse(
    val sucesso: Boolean,
    val disponivel: Boolean = false,
    val mensagem: String? = null,
    val posicao: PosicaoViatura? = null
)
