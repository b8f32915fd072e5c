/*
 * Describes a pass by its token, estado, optional emitido_em and QR string.
 */
package ao.bofil.rotaescolar.data.model

data class Passe(
    val codigo_token: String,
    val estado: String,
    val emitido_em: String?,
    val qr_svg_base64: String
)
