/*
 * Shows one pupil's list of boarding and alighting records. The screen gets a view model built
 * from the repository, watches its two state flows and asks it to load the records for the given
 * id. It then shows a loading view, an empty-list message or a scrolling list of cards. Each card
 * picks its colour from `resultado`, its arrow and label from `tipo`, and turns the raw timestamp
 * into readable text through `formatarDataHora`.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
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

import ao.bofil.rotaescolar.data.model.EmbarqueHistoricoItem
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.screens.comum.CarregandoTelaCompleta
import ao.bofil.rotaescolar.ui.theme.BofilRed
import ao.bofil.rotaescolar.ui.theme.GreenTrust
import ao.bofil.rotaescolar.ui.theme.PaperDim

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoricoEmbarquesScreen(
    repository: BofilRepository,
    alunoId: Int,
    alunoNome: String,
    aoVoltar: () -> Unit
) {
    // `viewModel()` keeps the instance scoped to the current owner, so the factory runs only on
    // the first call. Later recompositions reuse the same view model and its loaded state.
    val vm: HistoricoEmbarquesViewModel = viewModel(
        factory = HistoricoEmbarquesViewModel.Factory(repository)
    )
    // `collectAsState` turns each flow into Compose state, so every new emission recomposes the
    // screen.
    val historico by vm.historico.collectAsState()
    val carregando by vm.carregando.collectAsState()

    // Because the effect is keyed on `alunoId`, the load runs on first composition and again only
    // when the id changes, not on every recomposition.
    LaunchedEffect(alunoId) { vm.carregar(alunoId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(alunoNome) },
                navigationIcon = {
                    IconButton(onClick = aoVoltar) {
                        Icon(Icons.Default.ArrowBack, null)
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).background(PaperDim)) {
            // The branches are checked in order, so an empty list that is still loading shows the
            // loading view rather than the empty message.
            when {
                carregando -> CarregandoTelaCompleta()
                historico.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("Ainda não há registos de embarque para este aluno.", color = Color.Gray)
                    }
                }
                else -> {
                    LazyColumn(contentPadding = PaddingValues(16.dp)) {
                        items(historico) { item ->
                            CartaoHistorico(item)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CartaoHistorico(item: EmbarqueHistoricoItem) {
    // This is an exact string match, so any other `resultado`, including a different letter case,
    // is drawn in red as refused.
    val permitido = item.resultado == "permitido"
    val cor = if (permitido) GreenTrust else BofilRed
    // Only `tipo` "embarque" gets the up arrow, and every other value gets the down arrow. This
    // matches the "Desembarque" label chosen below.
    val icone = when (item.tipo) {
        "embarque" -> Icons.Default.ArrowUpward
        else -> Icons.Default.ArrowDownward
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        tonalElevation = 1.dp
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(40.dp).background(cor.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(icone, null, modifier = Modifier.size(20.dp), tint = cor)
            }
            Spacer(Modifier.width(14.dp))
            // `weight(1f)` gives the text column all the row width left after the 40dp icon and
            // the 14dp spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (item.tipo == "embarque") "Embarque" else "Desembarque",
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = item.rota_nome ?: "Rota não identificada",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = formatarDataHora(item.data_hora),
                    color = Color.LightGray,
                    style = MaterialTheme.typography.labelSmall
                )
                // The refusal reason appears only when the record is refused and a reason is
                // present.
                if (!permitido && item.motivo_negado != null) {
                    Text(
                        text = "Negado: ${item.motivo_negado}",
                        color = BofilRed,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Expects a date and a time separated by a space, with the date written as year-month-day with
 * dashes. It reorders the date to day/month/year and keeps the first five characters of the time.
 */
internal fun formatarDataHora(iso: String): String {
    // Converte "2025-06-15 07:32:00" → "15/06/2025 às 07:32"
    try {
        // Any failure falls through to the catch and returns the input unchanged. This covers a
        // string with no space, a time shorter than five characters or a date with fewer than two
        // dashes. Extra dash parts are ignored, and the digits are never checked, so "x-y-z 12345"
        // becomes "z/y/x às 12345".
        val partes = iso.split(" ")
        val data = partes[0].split("-")
        val hora = partes[1].substring(0, 5)
        return "${data[2]}/${data[1]}/${data[0]} às $hora"
    } catch (e: Exception) {
        return iso
    }
}
