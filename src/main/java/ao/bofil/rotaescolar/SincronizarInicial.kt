/*
 * Runs one sync of pending data, with no connectivity check.
 */
package ao.bofil.rotaescolar

import ao.bofil.rotaescolar.data.repository.BofilRepository

suspend fun sincronizarInicial(repository: BofilRepository) {
    repository.sincronizarPendentes()
}
