/*
 * Wraps notifications with an unread count, which default to empty and zero.
 */
package ao.bofil.rotaescolar.data.model

data class NotificacoesResponse(
    val sucesso: Boolean,
    val nao_lidas: Int = 0,
    val notificacoes: List<Notificacao> = emptyList()
)
