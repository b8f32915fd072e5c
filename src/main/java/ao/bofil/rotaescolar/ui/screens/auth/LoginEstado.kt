/*
 * Immutable login screen state; perfilAutenticado becomes non-null once login succeeds.
 */
package ao.bofil.rotaescolar.ui.screens.auth

data class LoginEstado(
    val email: String = "",
    val password: String = "",
    val carregando: Boolean = false,
    val erro: String? = null,
    val perfilAutenticado: String? = null
)
