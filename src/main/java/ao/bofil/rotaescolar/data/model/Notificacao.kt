/*
 * Carries one notification; lida is an Int and criado_em may be null.
 */
package ao.bofil.rotaescolar.data.model

data class Notificacao(
    val id: Int,
    val tipo: String,
    val titulo: String,
    val mensagem: String,
    val lida: Int,
    val criado_em: String?
)
