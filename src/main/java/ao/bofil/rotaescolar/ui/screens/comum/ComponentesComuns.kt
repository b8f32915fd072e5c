package ao.bofil.rotaescolar.ui.screens.comum

import androidx.compose.runtime.State
import ao.bofil.rotaescolar.data.repository.BofilRepository
import kotlinx.coroutines.delay

/** Chama a actualização a cada intervalo, apenas quando há ligação à rede. */
private suspend fun repetirAtualizacao(
    intervaloMs: Long,
    repository: BofilRepository,
    atualizar: State<() -> Unit>,
) {
    // Waits one interval before the first call, so nothing refreshes at start.
    delay(intervaloMs)
    while (true) {
        // Offline ticks are skipped, not queued. Reading value each tick uses the latest lambda.
        if (repository.rede.estaOnline()) atualizar.value()
        delay(intervaloMs)
    }
}
