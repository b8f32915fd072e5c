/*
 * Registration form state: four text fields, a loading flag, an error message and a success flag.
 */
package ao.bofil.rotaescolar.ui.screens.auth

data class RegistoEstado(
    val nome: String = "",
    val email: String = "",
    val telefone: String = "",
    val password: String = "",
    val carregando: Boolean = false,
    val erro: String? = null,
    val sucesso: Boolean = false
)
