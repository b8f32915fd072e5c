/*
 * Pairs a required sucesso flag with an optional mensagem that defaults to null.
 */
package ao.bofil.rotaescolar.data.model

data class RespostaSimples(
    val sucesso: Boolean,
    val mensagem: String? = null
)
