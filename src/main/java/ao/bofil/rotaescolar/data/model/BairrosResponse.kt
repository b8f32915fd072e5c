/*
 * Pairs a success flag with a neighbourhood list that defaults to empty.
 */
package ao.bofil.rotaescolar.data.model

data class BairrosResponse(
    val sucesso: Boolean,
    val bairros: List<Bairro> = emptyList()
)
