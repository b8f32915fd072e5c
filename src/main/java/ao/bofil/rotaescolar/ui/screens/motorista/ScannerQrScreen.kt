/*
 * Runs the boarding and alighting checks for one route. QrScannerViewModel exposes estado as a
 * ScannerEstado, and the screen draws one branch per state. Every button calls back into the view
 * model: onCodigoLido for a scanned code, abrirEscolhaManual and confirmarManual for the manual
 * list, confirmar for a validated pass, and reiniciar to leave a result. iniciar runs per rotaId,
 * and a separate pacoteGeradoEm flow labels the offline data held for the route.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.screens.comum.BotaoPrimario
import ao.bofil.rotaescolar.ui.screens.comum.FaixaErro
import ao.bofil.rotaescolar.ui.screens.comum.FaixaPendente
import ao.bofil.rotaescolar.ui.screens.comum.FaixaSucesso
import ao.bofil.rotaescolar.ui.theme.AmberWarn
import ao.bofil.rotaescolar.ui.theme.GreenTrust
import ao.bofil.rotaescolar.ui.theme.PaperDim
import ao.bofil.rotaescolar.ui.theme.RedDeep
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

@Composable
fun ScannerQrScreen(repository: BofilRepository, rotaId: Int, onNavigateBack: () -> Unit) {
    // The factory runs only when no QrScannerViewModel exists for the current owner, so its state
    // survives recomposition.
    val viewModel: QrScannerViewModel = viewModel(factory = QrScannerViewModel.Factory(repository))
    val estado by viewModel.estado.collectAsState()
    val pacoteGeradoEm by viewModel.pacoteGeradoEm.collectAsState()

    // Keyed on rotaId, so recomposition does not call iniciar again, while a different route id
    // does.
    LaunchedEffect(rotaId) { viewModel.iniciar(rotaId) }

    // The camera is zxing's own scanner activity; a cancelled scan returns null contents.
    val leitor = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { viewModel.onCodigoLido(it, rotaId) }
    }
    // Shared by the first state's button and the manual list's button; orientation stays unlocked
    // and a beep sounds on a read.
    val lerQr = {
        leitor.launch(ScanOptions().setPrompt("Aponte para o passe do aluno").setBeepEnabled(true).setOrientationLocked(false))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Embarque") },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") } }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).background(PaperDim).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // A null pacoteGeradoEm means no offline data for this route; otherwise its value is
            // shown as it is.
            Text(pacoteGeradoEm?.let { "Dados offline desta rota: $it" } ?: "Sem dados offline desta rota.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            when (val e = estado) {
                ScannerEstado.AApontarCamera -> {
                    Text("Leia o QR Code do passe do aluno para registar o embarque ou o desembarque.")
                    BotaoPrimario("Ler QR", onClick = lerQr)
                    TextButton(onClick = { viewModel.abrirEscolhaManual(rotaId) }) { Text("Escolher aluno da lista") }
                }
                // Shown while the code is being validated; there is no button here, so the driver
                // waits for the next state.
                ScannerEstado.AValidar -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircularProgressIndicator()
                    Text("A validar o passe...")
                }
                is ScannerEstado.Validado -> AlunoValidadoCartao(e, aoConfirmar = { tipo ->
                    viewModel.confirmar(e.aluno.id, rotaId, tipo, e.aluno.nome, null, null)
                }, aoCancelar = viewModel::reiniciar)
                is ScannerEstado.SemInternet -> {
                    Text("Escolher aluno da lista", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // Loading is checked first, so the empty-list text appears only once loading
                    // has ended with no students.
                    when {
                        e.carregandoLista -> CircularProgressIndicator()
                        e.alunos.isEmpty() -> Text("Não foi possível obter a lista de alunos desta rota.", color = Color.Gray)
                        else -> e.alunos.forEach { a ->
                            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White) {
                                Column(Modifier.padding(14.dp)) {
                                    Text(a.nome, fontWeight = FontWeight.Bold)
                                    a.ponto_recolha?.let { Text("Ponto: $it", color = Color.Gray, style = MaterialTheme.typography.bodySmall) }
                                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                        // A manual choice skips the validation card and sends the
                                        // type straight away, as "embarque" or "desembarque".
                                        OutlinedButton(onClick = { viewModel.confirmarManual(a.id, rotaId, "embarque", a.nome) }) { Text("Embarque") }
                                        OutlinedButton(onClick = { viewModel.confirmarManual(a.id, rotaId, "desembarque", a.nome) }) { Text("Desembarque") }
                                    }
                                }
                            }
                        }
                    }
                    // The view model is reset before the camera opens; the scanned code then goes
                    // through onCodigoLido like any first read.
                    BotaoPrimario("Ler QR", onClick = { viewModel.reiniciar(); lerQr() })
                }
                is ScannerEstado.Confirmado -> {
                    // Any tipo other than "desembarque" reads as Embarque; for example, tipo
                    // "desembarque" gives "Desembarque de", the student's name, then "registado."
                    val feito = "${if (e.tipo == "desembarque") "Desembarque" else "Embarque"} de ${e.nomeAluno} registado."
                    // When stored locally, the pending banner shows aviso or, without one, the
                    // done text; otherwise the success banner shows, followed by aviso as a second
                    // pending banner if it is set.
                    if (e.pendenteLocal) FaixaPendente(e.aviso ?: feito) else FaixaSucesso(feito)
                    if (!e.pendenteLocal && e.aviso != null) FaixaPendente(e.aviso)
                    BotaoPrimario("Ler próximo", onClick = viewModel::reiniciar)
                }
                is ScannerEstado.Negado -> {
                    FaixaErro("${e.nomeAluno}: ${e.motivo}")
                    BotaoPrimario("Ler próximo", onClick = viewModel::reiniciar)
                }
                is ScannerEstado.Invalido -> {
                    // An invalid read offers both a new scan through reiniciar and the manual
                    // list.
                    FaixaErro(e.mensagem)
                    BotaoPrimario("Tentar de novo", onClick = viewModel::reiniciar)
                    TextButton(onClick = { viewModel.abrirEscolhaManual(rotaId) }) { Text("Escolher aluno da lista") }
                }
            }
        }
    }
}

/**
 * Shows the validated pass and lets the driver pick the trip type that goes to aoConfirmar;
 * remember is keyed on e, so each new validation resets the choice to its suggestion.
 */
@Composable
private fun AlunoValidadoCartao(e: ScannerEstado.Validado, aoConfirmar: (String) -> Unit, aoCancelar: () -> Unit) {
    // The suggested type comes preselected; the driver may switch it before confirming.
    var tipo by remember(e) { mutableStateOf(e.sugestaoTipo) }
    // The server's colour names map to theme colours; any other value falls back to gray.
    val corSituacao = when (e.situacaoCor) {
        "success" -> GreenTrust
        "warning" -> AmberWarn
        "danger" -> RedDeep
        else -> Color.Gray
    }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(e.aluno.nome, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // Joins school and class with a dot and hides the line when both are null; for
            // example, only escolaNome set gives just that name.
            listOfNotNull(e.escolaNome, e.turmaTurno).joinToString(" · ").takeIf { it.isNotBlank() }?.let { Text(it, color = Color.Gray) }
            e.destino?.let { Text("Rota: $it", color = Color.Gray) }
            // When pontoDiferente is true, the line gets a note and turns amber.
            e.pontoRecolha?.let { Text("Ponto: $it" + if (e.pontoDiferente) " (diferente do desta rota)" else "", color = if (e.pontoDiferente) AmberWarn else Color.Gray) }
            (e.tipoViagemRotulo ?: e.tipoTrajetoRotulo)?.let { Text("Trajeto: $it", color = Color.Gray) }
            // A blank condition counts as none and hides the line.
            e.aluno.condicao_especial?.takeIf { it.isNotBlank() }?.let { Text("Condição especial: $it", color = AmberWarn) }
            // Falls back from the label to the raw status, then to a fixed text.
            Text(e.situacaoRotulo ?: e.situacaoFinanceira ?: "Situação financeira desconhecida", color = corSituacao, fontWeight = FontWeight.Bold)
            e.valorEmAtraso?.let { Text("Em atraso: $it", color = RedDeep) }
            // Shown only for offline validation; dadosDe is printed as given, and the extra
            // sentence appears when dadosDeOutroDia is set.
            if (e.offline) Text("Validado sem sinal, com os dados de ${e.dadosDe}." + if (e.dadosDeOutroDia) " Os dados não são de hoje." else "", color = AmberWarn, style = MaterialTheme.typography.bodySmall)
        }
    }
    e.avisoFinanceiro?.let { FaixaErro(it) }
    // && binds tighter than ||, so the banner shows whenever the chosen type is not covered; for
    // example, tipo desembarque with cobreDesembarque false shows it. The confirm button stays
    // usable.
    if (tipo == "embarque" && !e.cobreEmbarque || tipo == "desembarque" && !e.cobreDesembarque) FaixaErro("O trajeto pago não inclui o $tipo.")
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Two radio buttons in one row; tapping either sets tipo, which also updates the coverage
        // banner and the button label.
        listOf("embarque" to "Embarque", "desembarque" to "Desembarque").forEach { (valor, rotulo) ->
            RadioButton(selected = tipo == valor, onClick = { tipo = valor })
            Text(rotulo)
        }
    }
    // Passes the type selected now, not the suggestion.
    BotaoPrimario("Confirmar ${if (tipo == "desembarque") "desembarque" else "embarque"}", onClick = { aoConfirmar(tipo) })
    TextButton(onClick = aoCancelar) { Text("Cancelar") }
}
