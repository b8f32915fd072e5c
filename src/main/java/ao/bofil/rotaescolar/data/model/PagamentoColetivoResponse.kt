/*
 * Groups collective payment data: both lists default to empty, filhos_meses and dados_bancarios to
 * null, and max_meses to 12.
 */
package ao.bofil.rotaescolar.data.model

data class PagamentoColetivoResponse(
    val sucesso: Boolean,
    val mensalidades: List<MensalidadeColetiva> = emptyList(),
    val filhos_ativos: List<FilhoAtivo> = emptyList(),
    val filhos_meses: List<FilhoMeses>? = null,
    val max_meses: Int = 12,
    val dados_bancarios: DadosBancarios? = null
)
