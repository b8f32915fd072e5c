/*
 * Wraps a Passe with a success flag; passe and mensagem default to null.
 */
package ao.bofil.rotaescolar.data.model

data class PasseResponse(
    val sucesso: Boolean,
    val passe: Passe? = null,
    val mensagem: String? = null
)
