/*
 * Renders the student list for one route, read from a ManifestoViewModel that is built with the
 * given repository. The screen starts a load for rotaId, then watches three StateFlows: the list,
 * a loading flag and an error message. It shows exactly one of four states: a full-screen spinner,
 * the error text, an empty-route message, or a scrolling list. In the list, each AlunoManifesto is
 * drawn by the private card composable.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ao.bofil.rotaescolar.data.model.AlunoManifesto
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.screens.comum.CarregandoTelaCompleta
import ao.bofil.rotaescolar.ui.theme.AmberWarn
import ao.bofil.rotaescolar.ui.theme.BofilRed
import ao.bofil.rotaescolar.ui.theme.PaperDim

/**
 * Callers must pass the route's id and display name together, since the title is never read from
 * the loaded data; aoVoltar is wired straight to the back arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManifestoScreen(
    repository: BofilRepository,
    rotaId: Int,
    rotaNome: String,
    aoVoltar: () -> Unit
) {
    // viewModel returns the instance already held by the current ViewModelStoreOwner, so the
    // factory only runs the first time; later recompositions reuse the same state instead of
    // reloading.
    val vm: ManifestoViewModel = viewModel(factory = ManifestoViewModel.Factory(repository))
    val alunos by vm.alunos.collectAsState()
    val carregando by vm.carregando.collectAsState()
    val erro by vm.erro.collectAsState()

    // Keyed on rotaId, so carregar runs once when the screen enters composition and again only if
    // the route id changes, with the earlier effect's coroutine cancelled first.
    LaunchedEffect(rotaId) { vm.carregar(rotaId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(rotaNome) },
                navigationIcon = {
                    IconButton(onClick = aoVoltar) { Icon(Icons.Default.ArrowBack, null) }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(PaperDim)) {
            // Order matters: carregando is tested first, so the still-empty list during a load
            // shows the spinner, not the empty message; a failed load shows its error.
            when {
                carregando -> CarregandoTelaCompleta()
                // The Elvis fallback is needed because erro is a delegated property, which Kotlin
                // cannot smart-cast to non-null even just after the null check.
                erro != null -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { Text(erro ?: "", color = Color.Gray) }
                alunos.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { Text("Nenhum aluno ativo atribuído a esta rota.", color = Color.Gray) }
                else -> LazyColumn(contentPadding = PaddingValues(16.dp)) {
                    // Each AlunoManifesto maps to one card, in the order the view model exposes
                    // them.
                    items(alunos) { aluno ->
                        CartaoAlunoManifesto(aluno)
                    }
                }
            }
        }
    }
}

@Composable
private fun CartaoAlunoManifesto(aluno: AlunoManifesto) {
    // tonalElevation with a White colour gives each card a slight lift against the PaperDim
    // background behind the list.
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White, tonalElevation = 1.dp) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).background(PaperDim, CircleShape), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.Person, null, tint = BofilRed)
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(aluno.nome, fontWeight = FontWeight.Bold)
                // Only null hides the pickup line; an empty or blank ponto_recolha still prints
                // the "Ponto:" label.
                aluno.ponto_recolha?.let { Text("Ponto: $it", color = Color.Gray, style = MaterialTheme.typography.bodySmall) }
                // Null, empty and whitespace-only conditions all skip the warning row, so a
                // spaces-only value never draws a lone amber icon.
                if (!aluno.condicao_especial.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.WarningAmber, null, Modifier.size(14.dp), tint = AmberWarn)
                        Spacer(Modifier.width(4.dp))
                        Text(aluno.condicao_especial, color = AmberWarn, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}
