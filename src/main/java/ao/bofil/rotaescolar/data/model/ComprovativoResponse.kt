/*
 * Carries a success flag plus an optional message and pagamento_id, both null by default.
 */
package ao.bofil.rotaescolar.data.model

data class ComprovativoResponse(
    val sucesso: Boolean,
    val mensagem: String? = null,
    val pagamento_id: Int? = null
)
