package ao.bofil.rotaescolar.data.model

// ── Auth ──────────────────────────────────────────────────────────────────────

data class LoginResponse(
    val sucesso: Boolean,
    val token: String? = null,
    val usuario: Usuario? = null,
    val mensagem: String? = null,
)
