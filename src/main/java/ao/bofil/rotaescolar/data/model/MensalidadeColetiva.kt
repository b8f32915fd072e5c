package ao.bofil.rotaescolar.data.model

/**
 * Mensalidade acompanhada do nome do aluno.
 */
data class MensalidadeColetiva(
    val id: Int,
    val aluno_id: Int,
    val referencia_periodo: String,
    val valor: String,
    val data_vencimento: String,
    val estado: String,
    val aluno_nome: String
)
