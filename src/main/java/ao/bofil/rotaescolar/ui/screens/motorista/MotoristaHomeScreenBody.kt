/*
 * Shows the screen body inside the given padding as exactly one of four states: a full-screen
 * loading view, the error text, an empty-list notice, or a lazy list of routes whose three open
 * callbacks go to RotasLazyListContent.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ao.bofil.rotaescolar.data.model.Rota
import ao.bofil.rotaescolar.ui.screens.comum.CarregandoTelaCompleta
import ao.bofil.rotaescolar.ui.theme.PaperDim

@Composable
internal fun MotoristaHomeScreenBody(
    padding: PaddingValues,
    rotas: State<List<Rota>>,
    aoAbrirManifesto: (Rota) -> Unit,
    aoAbrirScanner: (Rota) -> Unit,
    aoAbrirOcorrencia: (Rota) -> Unit,
    carregando: State<Boolean>,
    erro: State<String?>,
) {
    Box(modifier = Modifier.fillMaxSize().padding(padding).background(PaperDim)) {
        // Branch order sets priority: loading beats an error, and an error beats the route list,
        // so routes are hidden while either is set.
        when {
            carregando.value -> CarregandoTelaCompleta()
            erro.value != null -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                // The empty-string fallback only satisfies nullability, because this branch runs
                // only when erro is non-null.
                Text(erro.value ?: "", color = Color.Gray)
            }
            rotas.value.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("Não tem nenhuma rota atribuída no momento.", color = Color.Gray)
            }
            else -> {
                LazyColumn(contentPadding = PaddingValues(16.dp)) {
                    // The State itself is passed, not its value, so rotas is read inside the list
                    // content.
                    RotasLazyListContent(rotas, aoAbrirManifesto, aoAbrirScanner, aoAbrirOcorrencia)
                }
            }
        }
    }
}
