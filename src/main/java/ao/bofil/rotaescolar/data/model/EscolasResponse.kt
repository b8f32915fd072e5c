/*
 * Pairs a success flag with a school list that defaults to empty.
 */
package ao.bofil.rotaescolar.data.model

data class EscolasResponse(
    val sucesso: Boolean,
    val escolas: List<Escola> = emptyList()
)
