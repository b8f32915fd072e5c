/*
 * Reads the stored token and profile once each and writes the matching start route into the given
 * state.
 */
package ao.bofil.rotaescolar

import androidx.compose.runtime.MutableState
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.navigation.Rotas
import kotlinx.coroutines.flow.first

suspend fun destinoInicial(
    repository: BofilRepository,
    destinoInicialState: MutableState<String?>
) {
    val token = repository.sessao.tokenFlow.first()
    val perfil = repository.sessao.perfilFlow.first()
    destinoInicialState.value = if (token.isNullOrBlank()) {
        Rotas.LOGIN
    } else {
        // Any other profile, including null, falls back to login even when a token exists.
        when (perfil) {
            "encarregado" -> Rotas.ENCARREGADO_HOME
            "motorista", "cobrador", "assistente_motorista" -> Rotas.MOTORISTA_HOME
            else -> Rotas.LOGIN
        }
    }
}
