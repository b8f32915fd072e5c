package ao.bofil.rotaescolar.data.model

/**
 * Mensalidade de um aluno.
 */
data class Mensalidade(
    val id: Int,
    val aluno_id: Int,
    val referencia_periodo: String,
    val valor: String,
    val data_vencimento: String,
    val estado: String,
    val data_pagamento: String? = null
)
