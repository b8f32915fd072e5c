/*
 * Carries a success flag plus an optional mensagem and ocorrencia id.
 */
package ao.bofil.rotaescolar.data.model

data class OcorrenciaResponse(
    val sucesso: Boolean,
    val mensagem: String? = null,
    val ocorrencia_id: Int? = null
)
