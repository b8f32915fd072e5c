/*
 * Holds a required sucesso flag plus optional fields, each of which defaults to null when not
 * given.
 */
package ao.bofil.rotaescolar.data.model

data class RegistarEmbarqueResponse(
    val sucesso: Boolean,
    val resultado: String? = null,
    val tipo: String? = null,
    val motivo_negado: String? = null,
    val aviso: String? = null,
    val embarque_id: Int? = null,
    val mensagem: String? = null
)
