/*
 * Shared Compose pieces for the app's screens: a pill action button, coloured message strips, a
 * full-screen spinner, the side drawer, a status badge, automatic refresh, an offline notice, and
 * payment helpers for amounts, dates, bank details, receipt picking and method choice. Most take
 * their values and callbacks from the caller, and SeletorComprovativo alone remembers something
 * itself, the picked file name. The refresh and offline helpers collect flows from repository.rede
 * and repository.dadosDesatualizados, so they recompose when network state changes. The payment
 * helpers hand choices back through callbacks and do not call the repository themselves.
 */
package ao.bofil.rotaescolar.ui.screens.comum

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import ao.bofil.rotaescolar.R
import ao.bofil.rotaescolar.data.model.DadosBancarios
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.theme.AmberWarn
import ao.bofil.rotaescolar.ui.theme.BofilRed
import ao.bofil.rotaescolar.ui.theme.GreenTrust
import ao.bofil.rotaescolar.ui.theme.Ink
import ao.bofil.rotaescolar.ui.theme.RedDeep

import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.delay

/** Chama a actualização a cada intervalo, apenas quando há ligação à rede. */
private suspend fun repetirAtualizacao(
    intervaloMs: Long,
    repository: BofilRepository,
    atualizar: State<() -> Unit>,
) {
    // The first refresh comes one full interval after the start, never at once.
    delay(intervaloMs)
    while (true) {
        // An offline tick is skipped, not queued: with intervaloMs 30000 and no network at 30 s,
        // the next attempt is at 60 s. The loop ends only when the calling coroutine is cancelled.
        if (repository.rede.estaOnline()) atualizar.value()
        delay(intervaloMs)
    }
}


/** Botão primário vermelho (pill), opcionalmente com spinner. */
@Composable
fun BotaoPrimario(
    texto: String,
    modifier: Modifier = Modifier,
    ativo: Boolean = true,
    carregando: Boolean = false,
    onClick: () -> Unit,
) {
    // Loading also disables the button, so repeated taps cannot fire onClick again while a request
    // runs.
    val habilitado = ativo && !carregando
    // The 999.dp corner is more than half the 52.dp height, so the ends come out fully round at
    // any width.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp),
        enabled = habilitado,
        shape = RoundedCornerShape(999.dp),
        colors = ButtonDefaults.buttonColors(containerColor = BofilRed, contentColor = Color.White),
    ) {
        // The spinner takes the label's place rather than sitting beside it.
        if (carregando) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // The label is always shown in capitals, so callers can pass normal case.
            Text(
                text = texto.uppercase(),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Red strip with an error icon in front of the message, filling the width it is given.
 */
@Composable
fun FaixaErro(mensagem: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFFBE9EC), RoundedCornerShape(10.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.ErrorOutline, contentDescription = null, tint = RedDeep)
        Spacer(Modifier.width(10.dp))
        Text(mensagem, color = RedDeep, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Green strip for a confirmation message, with text only and no icon.
 */
@Composable
fun FaixaSucesso(mensagem: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFE7F5EC), RoundedCornerShape(10.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(mensagem, color = GreenTrust, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Amber strip with a cloud-off icon and dark amber text.
 */
@Composable
fun FaixaPendente(mensagem: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF4E0), RoundedCornerShape(10.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.CloudOff, contentDescription = null, tint = AmberWarn)
        Spacer(Modifier.width(10.dp))
        Text(mensagem, color = Color(0xFF7A5B00), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Centres a red spinner in all the space the parent allows.
 */
@Composable
fun CarregandoTelaCompleta() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = BofilRed)
    }
}

// ── Menu lateral ────────────────────────────────────────────────────────────

@Composable
fun MenuLateralApp(
    itens: List<ItemMenuLateral>,
    aoTerminarSessao: () -> Unit,
) {
    // Drawer on the Ink colour: a logo header, one row for each entry of itens in list order, and
    // a logout row kept at the bottom.
    ModalDrawerSheet(drawerContainerColor = Ink) {
        Column(Modifier.fillMaxWidth().fillMaxHeight().padding(vertical = 22.dp)) {
            Row(
                modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(R.drawable.logo_bofil),
                    contentDescription = null,
                    modifier = Modifier.size(36.dp).clip(CircleShape),
                )
                Spacer(Modifier.width(10.dp))
                Text("Transportes Exemplo", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            }
            HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
            Spacer(Modifier.height(8.dp))
            // The selected item gets a solid red background and full white; the others are
            // transparent with dimmed white text and icon.
            itens.forEach { item ->
                val fundo = if (item.selecionado) BofilRed else Color.Transparent
                val texto = if (item.selecionado) Color.White else Color.White.copy(alpha = 0.75f)
                // The outer padding comes before clip, so it spaces the rows apart. Clip comes
                // before background and clickable, so the fill and the touch ripple follow the
                // rounded corners.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 3.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(fundo)
                        .clickable(onClick = item.onClick)
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(item.icone, contentDescription = null, modifier = Modifier.size(20.dp), tint = texto)
                    Spacer(Modifier.width(14.dp))
                    Text(item.rotulo, modifier = Modifier.weight(1f), color = texto, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                    // A null contador counts as 0, and the badge appears only above zero: 3 shows
                    // "3", while 0 or null show nothing.
                    val contador = item.contador ?: 0
                    if (contador > 0) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(AmberWarn)
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // This branch runs only when contador is above zero, so item.contador
                            // is never null here.
                            Text(item.contador.toString(), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            // The weighted spacer takes up the leftover height and pushes the logout row to the
            // bottom. Its 24.dp minimum keeps a gap when the items fill the drawer.
            Spacer(Modifier.weight(1f).heightIn(min = 24.dp))
            HorizontalDivider(color = Color.White.copy(alpha = 0.1f))
            // aoTerminarSessao runs directly on tap, with no confirmation step here.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 3.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = aoTerminarSessao)
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White.copy(alpha = 0.75f))
                Spacer(Modifier.width(14.dp))
                Text("Terminar Sessão", color = Color.White.copy(alpha = 0.75f), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

// ── Selo de estado colorido ─────────────────────────────────────────────────

@Composable
fun EstadoBadge(estado: String) {
    // Matching ignores case, so "Pago" and "PAGO" are both green; any unlisted value, such as
    // "cancelado", is grey.
    val cor: Color = when (estado.lowercase()) {
        "aprovado", "ativo", "permitido", "pago" -> GreenTrust
        "pendente", "em_confirmacao" -> AmberWarn
        "atrasado", "rejeitado", "negado", "suspenso", "invalidado" -> RedDeep
        else -> Color.Gray
    }
    Box(
        modifier = Modifier
            .background(cor.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The raw value is shown in capitals as received, so "em_confirmacao" appears as
        // EM_CONFIRMACAO, underscore included.
        Text(estado.uppercase(), color = cor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
    }
}

// ── Atualização automática ──────────────────────────────────────────────────

/**
 * Repete uma atualização enquanto o ecrã estiver visível e quando a rede
 * regressa.
 */
@Composable
fun AtualizarAutomaticamente(
    repository: BofilRepository,
    intervaloMs: Long = 30_000,
    aoAtualizar: () -> Unit,
) {
    // rememberUpdatedState lets the long-running effects below call the newest aoAtualizar without
    // restarting when the caller passes a new lambda.
    val atualizarAtual by rememberUpdatedState(aoAtualizar)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Each change to this repository value recomposes here and restarts the effect keyed on it.
    val reconexoes by repository.rede.reconexoes.collectAsState()

    // Each new value triggers one refresh and the initial 0 does nothing. A value already above 0
    // on first composition refreshes once at entry.
    LaunchedEffect(reconexoes) {
        if (reconexoes > 0) atualizarAtual()
    }

    // Keyed on the lifecycle owner, so a new owner gets its own loop.
    LaunchedEffect(lifecycleOwner) {
        // The loop runs only while the lifecycle is at least STARTED. It is cancelled when the
        // screen stops and starts over on return with a full wait, so with the 30 s default a
        // screen reopened after 10 s waits another 30 s.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                delay(intervaloMs)
                atualizarAtual()
            }
        }
    }
}

/**
 * Aviso mostrado sem internet, ou quando o servidor não responde e se
 * mostram os últimos dados guardados.
 */
@Composable
fun AvisoSemLigacao(repository: BofilRepository, modifier: Modifier = Modifier) {
    val online by repository.rede.online.collectAsState()
    val desatualizado by repository.dadosDesatualizados.collectAsState()
    // Nothing is drawn when online with fresh data, and either flow changing brings the notice
    // back.
    if (online && !desatualizado) return

    // Being offline wins: offline with stale data still shows the internet message. The server
    // message appears only when online while dadosDesatualizados is true.
    val mensagem = when {
        !online -> "Sem internet — a mostrar os últimos dados guardados"
        else -> "Servidor indisponível — a mostrar os últimos dados guardados"
    }

    // navigationBarsPadding keeps the notice clear of the system navigation bar when it is placed
    // at the bottom of the screen.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Ink.copy(alpha = 0.92f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = mensagem,
            color = Color.White,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}


// ── Pagamentos ──────────────────────────────────────────────────────────────

/** Valor em kwanzas, sem casas decimais e com espaço nos milhares: 25000.0 → "25 000". */
fun formatarKz(valor: Double): String = "%,.0f".format(Locale.US, valor).replace(",", " ")

/** "2025-06-15" (ou "2025-06-15 07:32:00") → "15/06/2025"; outro texto volta tal como veio e null dá "". */
fun formatarData(data: String?): String {
    if (data == null) return ""
    // take(10) drops any time part: "2025-06-15 07:32:00" keeps "2025-06-15", which splits into
    // three parts.
    val partes = data.take(10).split("-")
    // Only the count of parts is checked, not digits, so "ab-cd-ef" becomes "ef/cd/ab". A failed
    // match returns the whole input, time part included.
    return if (partes.size == 3) "${partes[2]}/${partes[1]}/${partes[0]}" else data
}

/** Dados bancários da empresa para o pagamento; nada aparece quando o servidor não os envia. */
@Composable
fun CartaoDadosBancarios(dados: DadosBancarios?) {
    if (dados == null) return
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White) {
        Column(Modifier.padding(16.dp)) {
            Text("Dados para pagamento", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
            // Fields appear in this fixed order and each null one is left out, so a card with only
            // an IBAN shows the title and that single line.
            listOf("Banco" to dados.banco, "Titular" to dados.titular, "IBAN" to dados.iban, "NIB" to dados.nib).forEach { (rotulo, valor) ->
                if (valor != null) Text("$rotulo: $valor", style = MaterialTheme.typography.bodyMedium)
            }
            // The instructions get extra space and grey text, and are left out when null.
            dados.instrucoes?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Escolhe o comprovativo (jpg, png ou pdf) no seletor do sistema e entrega uma cópia na cache. */
@Composable
fun SeletorComprovativo(onEscolher: (File) -> Unit) {
    val context = LocalContext.current
    // Holds the cached copy's file name for the button label; it survives recomposition, and null
    // shows the default prompt.
    var nome by remember { mutableStateOf<String?>(null) }
    // OpenDocument hands back null when the user cancels, and then nothing is copied or reported.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let {
            // The copy keeps the picked type's extension; an unknown type is saved as ".jpg".
            val extensao = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(it)) ?: "jpg"
            // The millisecond timestamp gives each pick its own file in the app cache, so an
            // earlier copy is not overwritten.
            val ficheiro = File(context.cacheDir, "comprovativo_${System.currentTimeMillis()}.$extensao")
            // use closes both streams even if copying throws.
            context.contentResolver.openInputStream(it)?.use { input ->
                FileOutputStream(ficheiro).use { output -> input.copyTo(output) }
            }
            // The button then shows this generated name, not the document's own name, before the
            // file goes to onEscolher.
            nome = ficheiro.name
            onEscolher(ficheiro)
        }
    }
    // The MIME list limits the system picker to JPEG, PNG and PDF documents.
    OutlinedButton(
        onClick = { launcher.launch(arrayOf("image/jpeg", "image/png", "application/pdf")) },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(999.dp),
    ) {
        Icon(Icons.Default.CloudUpload, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(nome ?: "Escolher comprovativo (jpg, png ou pdf)")
    }
}

/** Método de pagamento, com os mesmos valores que o ecrã do comprovativo envia. */
@Composable
fun SeletorMetodoPagamento(metodoActual: String, onMudar: (String) -> Unit) {
    // Each chip sends its internal value, not its label, through onMudar, and the caller holds the
    // selection. A metodoActual outside the three values leaves every chip unselected.
    Column {
        Text("Método de Pagamento", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(8.dp))
        Row {
            listOf(
                "transferencia" to "Transferência",
                "multicaixa" to "Multicaixa",
                "numerario" to "Numerário",
            ).forEach { (valor, rotulo) ->
                FilterChip(
                    selected = metodoActual == valor,
                    onClick = { onMudar(valor) },
                    label = { Text(rotulo) },
                    modifier = Modifier.padding(end = 8.dp),
                )
            }
        }
    }
}

// ── Estados de ecrã ─────────────────────────────────────────────────────────

@Composable
fun EstadoVazioCard(titulo: String, mensagem: String) {
    // White card with a semibold title and a smaller grey line below it.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White) {
        Column(Modifier.padding(18.dp)) {
            Text(titulo, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(mensagem, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
    }
}
