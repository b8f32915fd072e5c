/*
 * Groups an id and name with an optional valor_mensal and MesPagavel list, both defaulting to
 * null.
 */
package ao.bofil.rotaescolar.data.model

data class FilhoMeses(
    val id: Int,
    val nome: String,
    val valor_mensal: Double? = null,
    val meses: List<MesPagavel>? = null
)
