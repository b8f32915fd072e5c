/*
 * Record tied to an aluno_id: tipo, resultado and data_hora are required strings, while rota_id,
 * rota_nome and motivo_negado may be null.
 */
package ao.bofil.rotaescolar.data.model

data class EmbarqueHistoricoItem(
    val id: Int,
    val aluno_id: Int,
    val rota_id: Int? = null,
    val rota_nome: String? = null,
    val tipo: String,
    val resultado: String,
    val motivo_negado: String? = null,
    val data_hora: String
)
