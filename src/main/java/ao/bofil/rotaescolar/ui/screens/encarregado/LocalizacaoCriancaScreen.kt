/*
 * Asks the repository for the last position of the vehicle on one student's route and shows it as
 * text. A Carga value holds one of three states, spinner, failure or data, and a LaunchedEffect
 * keyed on the student id and a refresh counter fills it. Tapping refresh bumps the counter, which
 * restarts the effect. Only CartaoPosicao reads the response fields.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ao.bofil.rotaescolar.data.model.LocalizacaoFilhoResponse
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import ao.bofil.rotaescolar.ui.screens.comum.CarregandoTelaCompleta
import ao.bofil.rotaescolar.ui.screens.comum.FaixaErro
import ao.bofil.rotaescolar.ui.theme.PaperDim

/** Onde está a viatura da rota do filho: a última posição enviada pelo motorista, em texto. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocalizacaoCriancaScreen(repository: BofilRepository, alunoId: Int, alunoNome: String, onNavigateBack: () -> Unit) {
    // Starts as Carregando, so the first frame shows the spinner before the effect has run.
    var carga by remember { mutableStateOf<Carga<LocalizacaoFilhoResponse>>(Carga.Carregando) }
    // Used only as an effect key: changing it restarts the request below.
    var recarregar by remember { mutableIntStateOf(0) }
    // Runs again on each tap of the refresh button; the spinner shows while the position is asked.
    LaunchedEffect(alunoId, recarregar) {
        // Resetting first hides the previous card or error while the new request runs; if a key
        // changes mid-request, the running effect's coroutine is cancelled and a new one starts.
        carga = Carga.Carregando
        // Both Erro and Pendente become Falha, so a pending result shows as the same error banner
        // with its own message.
        carga = when (val r = repository.localizacaoDoFilho(alunoId)) {
            is Resultado.Sucesso -> Carga.Ok(r.dados)
            is Resultado.Erro -> Carga.Falha(r.mensagem)
            is Resultado.Pendente -> Carga.Falha(r.mensagem)
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(alunoNome) },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") } },
                actions = { IconButton(onClick = { recarregar++ }) { Icon(Icons.Default.Refresh, "Atualizar") } }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(PaperDim)) {
            // Copying carga into c gives a stable value for the smart casts, which the delegated
            // var does not allow.
            when (val c = carga) {
                is Carga.Carregando -> CarregandoTelaCompleta()
                is Carga.Falha -> FaixaErro(c.mensagem, Modifier.padding(16.dp))
                is Carga.Ok -> CartaoPosicao(c.dados)
            }
        }
    }
}

/**
 * Shows the server message, then the coordinates and update time, or a placeholder when neither is
 * there.
 */
@Composable
private fun CartaoPosicao(dados: LocalizacaoFilhoResponse) {
    val posicao = dados.posicao
    Surface(Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(16.dp), color = Color.White, tonalElevation = 1.dp) {
        Column(Modifier.padding(18.dp)) {
            Text("Viatura da rota", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            // The server's notice (e.g. not travelling now) is shown above the last known position.
            dados.mensagem?.let { Text(it, color = Color.Gray, style = MaterialTheme.typography.bodySmall) }
            // Both coordinates must be present; the first check also proves posicao is non-null,
            // so the second needs no safe call.
            if (posicao?.latitude != null && posicao.longitude != null) {
                Text("Latitude: ${posicao.latitude}")
                Text("Longitude: ${posicao.longitude}")
                // A missing update time shows a dash; otherwise formatarDataHora formats it.
                Text("Atualizado em: ${posicao.atualizado_em?.let { formatarDataHora(it) } ?: "—"}", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            } else if (dados.mensagem == null) {
                Text("A posição da viatura ainda não está disponível.", color = Color.Gray)
            }
        }
    }
}
