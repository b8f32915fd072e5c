/*
 * Describes one billing month by its reference, label, start, end and state.
 */
package ao.bofil.rotaescolar.data.model

/**
 * The fee fields default to null, and pagavel defaults to false.
 */
data class MesPagavel(
    val referencia: String,
    val rotulo: String,
    val inicio: String,
    val fim: String,
    val estado: String,
    val pagavel: Boolean = false,
    val mensalidade_id: Int? = null,
    val valor: Double? = null,
    val tipo_trajeto: String? = null
)
