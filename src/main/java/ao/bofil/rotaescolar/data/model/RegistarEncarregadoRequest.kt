/*
 * Carries nome, email and password as required values, while telefone defaults to null.
 */
package ao.bofil.rotaescolar.data.model

data class RegistarEncarregadoRequest(
    val nome: String,
    val email: String,
    val password: String,
    val telefone: String? = null,
)
