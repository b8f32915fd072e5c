/*
 * One action record: id defaults to a random UUID, criadoEm to the current epoch milliseconds,
 * tentativas to zero.
 */
package ao.bofil.rotaescolar.data.local

import java.util.UUID

data class AcaoPendente(
    val id: String = UUID.randomUUID().toString(),
    val tipo: TipoAcaoPendente,
    val usuarioId: Int?,
    val criadoEm: Long = System.currentTimeMillis(),
    val resumo: String,
    val campos: Map<String, String?>,
    val ficheiroCopia: String? = null,
    val tentativas: Int = 0,
    val ultimoErro: String? = null
)
