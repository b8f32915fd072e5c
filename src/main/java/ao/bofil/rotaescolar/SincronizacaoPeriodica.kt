/*
 * Retries pending sync every 20 seconds while online, looping until its coroutine is cancelled.
 */
package ao.bofil.rotaescolar

import ao.bofil.rotaescolar.data.repository.BofilRepository
import kotlinx.coroutines.delay

suspend fun sincronizacaoPeriodica(repository: BofilRepository) {
    while (true) {
        delay(20_000L)

        if (repository.rede.estaOnline()) {
            repository.sincronizarPendentes()
        }
    }
}
