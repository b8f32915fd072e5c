package ao.bofil.rotaescolar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.compose.rememberNavController
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.navigation.BofilNavGraph
import ao.bofil.rotaescolar.ui.theme.BofilRotaEscolarTheme

/**
 * Junta o arranque: escolhe o ecrã inicial pela sessão guardada, sincroniza as ações pendentes
 * (já e depois de 20 em 20 s) e volta ao login quando a sessão deixa de ser válida.
 */
@Composable
fun AppContent(repository: BofilRepository) {
    BofilRotaEscolarTheme {
        val destinoInicialState = remember { mutableStateOf<String?>(null) }
        LaunchedEffect(Unit) {
            destinoInicial(repository, destinoInicialState)
            sincronizarInicial(repository)
        }
        LaunchedEffect(Unit) { sincronizacaoPeriodica(repository) }

        val destino = destinoInicialState.value ?: return@BofilRotaEscolarTheme
        val navController = rememberNavController()
        val sessaoValidaState = repository.sessaoValida.collectAsState()
        LaunchedEffect(sessaoValidaState.value) {
            voltaAoLogin(repository, navController, sessaoValidaState)
        }
        BofilNavGraph(navController = navController, repository = repository, destinoInicial = destino)
    }
}
