/*
 * Immutable value holder whose fields all default: tem_acesso false, meses_pagos_adiante zero, the
 * rest null.
 */
package ao.bofil.rotaescolar.data.model

data class AcessoPagamento(
    val tem_acesso: Boolean = false,
    val data_limite: String? = null,
    val dias_restantes: Int? = null,
    val meses_pagos_adiante: Int = 0
)
