/*
 * Builds an incident report where only tipo is required; the other fields default to null.
 */
package ao.bofil.rotaescolar.data.model

data class OcorrenciaRequest(
    val tipo: String,
    val rota_id: Int? = null,
    val aluno_id: Int? = null,
    val descricao: String? = null,
    val ocorrido_em: String? = null
)
