/*
 * Shows one student's Mensalidade records and lets the user start sending a payment proof for
 * unpaid ones. MensalidadesScreen gets a MensalidadesViewModel built from the repository, observes
 * its mensalidades and carregando flows as Compose state, and asks it to load the given alunoId.
 * The body then shows either a loading screen, an empty-state message or a list of
 * CartaoMensalidade cards. Each card's button hands its own Mensalidade back through
 * aoEnviarComprovativo, so the caller decides what happens next.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ao.bofil.rotaescolar.data.model.Mensalidade
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.screens.comum.CarregandoTelaCompleta
import ao.bofil.rotaescolar.ui.screens.comum.EstadoBadge
import ao.bofil.rotaescolar.ui.theme.BofilRed
import ao.bofil.rotaescolar.ui.theme.PaperDim

@Composable
fun MensalidadesScreen(
    repository: BofilRepository,
    alunoId: Int,
    alunoNome: String,
    aoVoltar: () -> Unit,
    aoEnviarComprovativo: (Mensalidade) -> Unit
) {
    // viewModel() returns the instance kept by the current ViewModelStoreOwner, so the factory
    // with the repository is used only when that instance is first created and recompositions
    // reuse it.
    val viewModel: MensalidadesViewModel = viewModel(factory = MensalidadesViewModel.Factory(repository))
    val mensalidades by viewModel.mensalidades.collectAsState()
    val carregando by viewModel.carregando.collectAsState()

    // Keyed on alunoId, this load runs when the screen enters composition and again only when
    // alunoId changes. State updates from the view model recompose the screen without reloading.
    LaunchedEffect(alunoId) { viewModel.carregar(alunoId) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(alunoNome) },
            navigationIcon = { IconButton(onClick = aoVoltar) { Icon(Icons.Default.ArrowBack, contentDescription = null) } }
        )
    }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(PaperDim)) {
            // The checks run in order, so while carregando is true the loading screen wins even if
            // the list is still empty. The empty-state text appears only after loading has
            // finished with no records.
            when {
                carregando -> CarregandoTelaCompleta()
                mensalidades.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { Text("Ainda não há mensalidades geradas para este aluno.", color = Color.Gray) }
                else -> {
                    LazyColumn(contentPadding = PaddingValues(16.dp)) {
                        // The lambda captures m, so each card's button reports the exact record it
                        // displays rather than a position in the list.
                        items(mensalidades) { m ->
                            CartaoMensalidade(m) { aoEnviarComprovativo(m) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one record as a white rounded card with its period, due date, status badge and amount.
 * Only some status values add an action.
 */
@Composable internal fun CartaoMensalidade(m: Mensalidade, onEnviarComprovativo: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), Color.White, tonalElevation = 1.dp) {
        Column(Modifier.padding(18.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column { Text("Período: ${m.referencia_periodo}", fontWeight = FontWeight.Bold); Text("Vencimento: ${m.data_vencimento}", color = Color.Gray, style = MaterialTheme.typography.bodySmall) }
                EstadoBadge(m.estado)
            }
            Spacer(Modifier.height(10.dp))
            Text("Kz ${m.valor}", color = BofilRed, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
            // The status string picks the extra content. "pendente" and "atrasado" get the send
            // button, and "em_confirmacao" gets the review notice. Any other value, for example a
            // paid status, matches no branch, so the card stops after the amount.
            when (m.estado) {
                "pendente", "atrasado" -> {
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = onEnviarComprovativo, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = BofilRed)) { Text("Enviar comprovativo") }
                }
                "em_confirmacao" -> {
                    Spacer(Modifier.height(10.dp))
                    Text("Comprovativo em análise. A confirmação é feita em até 72 horas úteis.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
