/*
 * Carries an offline route package; beyond the required sucesso flag, every field defaults to
 * null.
 */
package ao.bofil.rotaescolar.data.model

data class PacoteOfflineResponse(
    val sucesso: Boolean,
    val rota_id: Int? = null,
    val gerado_em: String? = null,
    val data_referencia: String? = null,
    val ciclo_atual: String? = null,
    val dia_inicio_ciclo: Int? = null,
    val alunos: List<AlunoOffline>? = null
)
