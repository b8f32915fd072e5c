/*
 * Suspending filter that keeps queued actions whose usuarioId equals the given id; a null id keeps
 * only actions stored with a null usuarioId.
 */
package ao.bofil.rotaescolar.data.repository

import ao.bofil.rotaescolar.data.local.AcaoPendente

internal object PendentesDoUsuario : suspend (List<AcaoPendente>, Int?) -> List<AcaoPendente> {
    override suspend fun invoke(itens: List<AcaoPendente>, usuarioId: Int?): List<AcaoPendente> =
        itens.filter { it.usuarioId == usuarioId }
}
