/*
 * Request carrying token_fcm, with plataforma defaulting to the string "android" unless another
 * value is passed.
 */
package ao.bofil.rotaescolar.data.model

data class DispositivoRequest(
    val token_fcm: String,
    val plataforma: String = "android"
)
