/*
 * Identifies an aluno and a tipo, with an optional rota_id, coordinates and ocorrido_em string.
 */
package ao.bofil.rotaescolar.data.model

/**
 * Both forcar flags default to false, and motivo_forcar is optional text.
 */
data class RegistarEmbarqueRequest(
    val aluno_id: Int,
    val rota_id: Int? = null,
    val tipo: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val forcar_mesmo_em_atraso: Boolean = false,
    val motivo_forcar: String? = null,
    val ocorrido_em: String? = null,
    val forcar_mesmo_fora_do_direito: Boolean = false
)
