/*
 * Student record that nests optional MensalidadePendente and AcessoPagamento values, both null
 * unless given.
 */
package ao.bofil.rotaescolar.data.model

data class AlunoAreaPagamento(
    val id: Int,
    val nome: String,
    val estado: String,
    val escola_nome: String? = null,
    val mensalidade_pendente: MensalidadePendente? = null,
    val acesso: AcessoPagamento? = null
)
