/*
 * Pairs a sucesso flag with a list of HistoricoMotoristaItem entries, which defaults to empty when
 * omitted.
 */
package ao.bofil.rotaescolar.data.model

data class HistoricoMotoristaResponse(
    val sucesso: Boolean,
    val historico: List<HistoricoMotoristaItem> = emptyList()
)
