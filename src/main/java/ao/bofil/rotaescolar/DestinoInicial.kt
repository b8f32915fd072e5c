package ao.bofil.rotaescolar

import androidx.compose.runtime.MutableState
import ao.bofil.rotaescolar.data.repository.BofilRepository
import kotlinx.coroutines.flow.first

suspend fun destinoInicial(
    repository: BofilRepository,
    destinoInicialState: MutableState<String?>
) {
    // first() takes only the current stored value; it never watches later changes.
    val token = repository.sessao.tokenFlow.first()
    val perfil = repository.sessao.perfilFlow.first()
    // Any non-blank token with a missing or unknown profile still goes to login.
    val destinoCalculado = if (token.isNullOrBlank()) {
        "login"
    } else {
        when (perfil) {
            "encarregado" -> "encarregado_home"
            "motorista", "cobrador", "assistente_motorista" -> "motorista_home"
            else -> "login"
        }
    }
    destinoInicialState.value = destinoCalculado
}
