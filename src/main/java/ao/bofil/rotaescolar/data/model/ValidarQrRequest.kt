/*
 * Wraps the single codigo_token string that a QR validation request carries.
 */
package ao.bofil.rotaescolar.data.model

data class ValidarQrRequest(
    val codigo_token: String
)
