/*
 * Bundles a success flag with optional pupil, monthly amount, payable months, access and bank
 * details.
 */
package ao.bofil.rotaescolar.data.model

/**
 * When omitted, max_meses falls back to 12 and every other optional field to null.
 */
data class InfoAdiantadoResponse(
    val sucesso: Boolean,
    val aluno: FilhoAtivo? = null,
    val valor_mensal: Double? = null,
    val max_meses: Int = 12,
    val inicio_periodo: String? = null,
    val meses: List<MesPagavel>? = null,
    val acesso: AcessoPagamento? = null,
    val dados_bancarios: DadosBancarios? = null
)
