package ao.bofil.rotaescolar.data.model

/**
 * email leva o e-mail ou o telemóvel, como o utilizador o escreveu.
 */
data class LoginRequest(
    val email: String,
    val password: String
)
