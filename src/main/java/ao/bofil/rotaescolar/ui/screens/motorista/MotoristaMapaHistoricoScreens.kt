/*
 * Shows two driver screens. The history screen loads the driver's boarding and drop-off records
 * once and lists them as cards. The location screen loads the driver's routes, and while sharing
 * is switched on and a route is chosen, it registers one shared LocationListener on each enabled
 * provider. That listener throttles fixes, shows the latest one and posts it through the
 * repository. Remembered MutableStates link the composables, the listener and its coroutines. A
 * DisposableEffect keyed on the sharing flag and the route id starts location updates and always
 * tears them down before any restart.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ao.bofil.rotaescolar.data.model.HistoricoMotoristaItem
import ao.bofil.rotaescolar.data.model.Rota
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import ao.bofil.rotaescolar.ui.screens.comum.CarregandoTelaCompleta
import ao.bofil.rotaescolar.ui.screens.comum.EstadoBadge
import ao.bofil.rotaescolar.ui.screens.comum.FaixaErro
import ao.bofil.rotaescolar.ui.theme.BofilRed
import ao.bofil.rotaescolar.ui.theme.GreenTrust
import ao.bofil.rotaescolar.ui.theme.PaperDim
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MotoristaHistoricoScreen(repository: BofilRepository, aoVoltar: () -> Unit) {
    // These three states feed one `when` in the body, checked in this order: loading first, then
    // error, then an empty list, then the list itself.
    val carregando = remember { mutableStateOf(true) }
    val erro = remember { mutableStateOf<String?>(null) }
    val historico = remember { mutableStateOf<List<HistoricoMotoristaItem>>(emptyList()) }

    // Keyed on Unit, so the history is fetched once each time the screen enters composition, not
    // on every recomposition. Any Resultado other than Sucesso or Erro leaves both the list and
    // the error untouched.
    LaunchedEffect(Unit) {
        when (val r = repository.historicoMotorista()) {
            is Resultado.Sucesso -> historico.value = r.dados
            is Resultado.Erro -> erro.value = r.mensagem
            else -> {}
        }
        // Cleared after the call whatever the outcome, so a failed request still hides the spinner
        // and shows the error or the empty message.
        carregando.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TituloHistoricoMotorista() },
                navigationIcon = { VoltarMotorista(aoVoltar) }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(PaperDim)
        ) {
            // Branch order decides what is visible. An error hides any list, and a successful but
            // empty result shows the placeholder text instead of an empty LazyColumn.
            when {
                carregando.value -> CarregandoTelaCompleta()
                // The `?: ""` only satisfies the nullable type, since this branch is reached only
                // when erro is non-null.
                erro.value != null -> Box(
                    Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) { Text(erro.value ?: "", color = Color.Gray) }
                historico.value.isEmpty() -> Box(
                    Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Ainda não tem registos de embarque/desembarque.",
                        color = Color.Gray
                    )
                }
                else -> {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // No key is given, so rows are identified by their position in the list.
                        items(historico.value) { item ->
                            CartaoHistoricoMotorista(item)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CartaoHistoricoMotorista(h: HistoricoMotoristaItem) {
    // Only the exact string "permitido" counts as allowed. Any other resultado, including a
    // different letter case, gets the red styling and may show the refusal reason.
    val permitido = h.resultado == "permitido"
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        tonalElevation = 1.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                val corIcone = if (permitido) GreenTrust else BofilRed
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(corIcone.copy(alpha = 0.12f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // Only tipo "embarque" gets the up arrow and the "Embarque" label. Every other
                    // value is shown as a drop-off.
                    Icon(
                        imageVector = if (h.tipo == "embarque") Icons.Default.ArrowUpward else Icons.Default.ArrowDownward,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = corIcone
                    )
                }
                Spacer(modifier = Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(h.aluno_nome, fontWeight = FontWeight.Bold)
                    Text(
                        h.rota_nome ?: "—",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Gray
                    )
                    // A null or blank pickup point is skipped entirely rather than shown as an
                    // empty "Ponto:" line.
                    h.ponto_recolha_nome?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            "Ponto: $it",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray
                        )
                    }
                    Text(
                        formatarDataHoraMotorista(h.data_hora),
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.Gray
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        if (h.tipo == "embarque") "Embarque" else "Desembarque",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelLarge
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    EstadoBadge(h.resultado)
                }
            }
            // The reason is shown only for records that are not allowed and whose reason text is
            // non-blank. The isNullOrBlank check lets motivo_negado be passed to Text as a
            // non-null String.
            if (!permitido && !h.motivo_negado.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    h.motivo_negado,
                    style = MaterialTheme.typography.bodySmall,
                    color = BofilRed
                )
            }
        }
    }
}

/**
 * Reparses a "yyyy-MM-dd HH:mm:ss" timestamp as "dd/MM/yyyy HH:mm", dropping the seconds. Any text
 * that does not match, such as one with a "T" separator, makes parse throw, and the input is
 * returned unchanged.
 */
private fun formatarDataHoraMotorista(iso: String): String = try {
    val entrada = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(iso)
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(entrada!!)
} catch (_: Exception) {
    iso
}

@Composable
fun MotoristaMapaScreen(repository: BofilRepository, aoVoltar: () -> Unit) {
    val context = LocalContext.current
    // The view is needed only to toggle keepScreenOn while sharing.
    val view = LocalView.current
    val escopo = rememberCoroutineScope()
    val carregando = remember { mutableStateOf(true) }
    val rotas = remember { mutableStateOf<List<Rota>>(emptyList()) }
    // Stays null until a route is chosen. The sharing effect does nothing while it is null.
    val rotaId = remember { mutableStateOf<Int?>(null) }
    val partilhando = remember { mutableStateOf(false) }
    val erro = remember { mutableStateOf<String?>(null) }
    // Holds the latitude, longitude and local time text of the last fix the listener accepted. It
    // drives the "last position" card.
    val ultima = remember { mutableStateOf<Triple<Double, Double, String>?>(null) }
    val enviosOk = remember { mutableIntStateOf(0) }
    val permissoes = rememberMultiplePermissionsState(
        listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )
    // Either fine or coarse location is enough to count as permitted.
    val temPermissao = permissoes.permissions.any { it.status.isGranted }

    LaunchedEffect(Unit) {
        when (val r = repository.minhaRota()) {
            is Resultado.Sucesso -> {
                rotas.value = r.dados
                // A single route is preselected. With zero or several routes the driver must
                // choose one.
                if (r.dados.size == 1) rotaId.value = r.dados.first().id
            }
            is Resultado.Erro -> erro.value = r.mensagem
            else -> {}
        }
        carregando.value = false
    }

    // Keyed on both values, so turning sharing off or switching route disposes the previous run
    // before a new one starts. Disposal removes the listener and clears keep-screen-on. Each run
    // gets a fresh LongRef, so the first fix after a restart is never throttled.
    DisposableEffect(partilhando.value, rotaId.value) {
        val rota = rotaId.value
        if (partilhando.value && rota != null) {
            // Stays on only while updates are registered. pararLocalizacao turns it off again on
            // dispose.
            view.keepScreenOn = true
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val ultimoEnvio = Ref.LongRef()
            val listener = localizacaoListener(
                ultimoEnvio, escopo, ultima, repository, rota, enviosOk, erro
            )
            // Só os provedores ativos; uma falha na consulta conta como desativado
            val provedores = listOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER
            ).filter {
                try {
                    lm.isProviderEnabled(it)
                } catch (_: Throwable) {
                    false
                }
            }
            // Setting partilhando to false re-keys the effect. This run is disposed through
            // pararLocalizacao even though nothing was registered, and the next run takes the
            // empty branch.
            if (provedores.isEmpty()) {
                erro.value =
                    "Ative a localização (GPS) do telemóvel para partilhar a posição."
                partilhando.value = false
            } else {
                // Every enabled provider gets the same listener with a 5000 ms and 5 m minimum,
                // delivered on the main looper, so the state writes happen on the main thread. A
                // SecurityException stops registration partway. Switching sharing off then
                // disposes the run, which removes any provider that did register.
                try {
                    provedores.forEach { provedor ->
                        lm.requestLocationUpdates(
                            provedor,
                            5000L,
                            5f,
                            listener,
                            Looper.getMainLooper()
                        )
                    }
                } catch (_: SecurityException) {
                    erro.value = "Sem permissão de localização."
                    partilhando.value = false
                }
            }
            onDispose { pararLocalizacao(lm, listener, view) }
        } else {
            onDispose { }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TituloMapaMotorista() },
                navigationIcon = { VoltarMotorista(aoVoltar) }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(PaperDim)
        ) {
            // While the routes load, only the spinner shows, so the route picker never sees an
            // unfilled list.
            if (carregando.value) {
                CarregandoTelaCompleta()
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = Color.White
                    ) {
                        ConteudoMotoristaMapa(
                            temPermissao = temPermissao,
                            permissoes = permissoes,
                            rotas = rotas,
                            rotaId = rotaId,
                            partilhando = partilhando,
                            erro = erro,
                            enviosOk = enviosOk
                        )
                    }
                    // One banner shows errors from loading, provider checks, permission failures
                    // and failed sends. A later successful send clears it.
                    erro.value?.let { FaixaErro(it) }
                    ultima.value?.let { (lat, lng, hora) ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            color = Color.White
                        ) {
                            ConteudoUltimaPosicao(lat, lng, hora, context)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TituloHistoricoMotorista() {
    Text("Histórico")
}

@Composable
private fun TituloMapaMotorista() {
    Text("Partilha de localização")
}

@Composable
private fun VoltarMotorista(aoVoltar: () -> Unit) {
    IconButton(onClick = aoVoltar) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") }
}

/**
 * Listener shared by the GPS and network providers: keeps the last position on screen and sends
 * it for the route, at most once every 5 s across both providers.
 */
private fun localizacaoListener(
    ultimoEnvio: Ref.LongRef,
    escopo: CoroutineScope,
    ultima: MutableState<Triple<Double, Double, String>?>,
    repository: BofilRepository,
    rotaId: Int,
    enviosOk: MutableIntState,
    erro: MutableState<String?>,
) = LocationListener { local ->
    val agora = System.currentTimeMillis()
    // ultimoEnvio starts at 0, so the first fix always passes. For example, a GPS fix at time t
    // followed by a network fix at t+2000 ms drops the second. The dropped fix is neither sent nor
    // shown on screen.
    if (agora - ultimoEnvio.element < 5000L) return@LocationListener
    ultimoEnvio.element = agora
    // The time shown is when the fix was accepted on the device, not the fix's own timestamp.
    ultima.value = Triple(local.latitude, local.longitude, SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(agora)))
    // Runs in the composition's coroutine scope, so in-flight sends are cancelled when the screen
    // leaves composition. A success increments the counter and clears any earlier error.
    escopo.launch {
        when (val r = repository.enviarPosicao(rotaId, local.latitude, local.longitude)) {
            is Resultado.Sucesso -> { enviosOk.intValue++; erro.value = null }
            is Resultado.Erro -> erro.value = r.mensagem
            else -> {}
        }
    }
}

/**
 * removeUpdates detaches the listener from every provider it was registered with, so a single call
 * undoes all registrations.
 */
private fun pararLocalizacao(lm: LocationManager, listener: LocationListener, view: View) {
    lm.removeUpdates(listener)
    view.keepScreenOn = false
}

@Composable
private fun ConteudoUltimaPosicao(lat: Double, lng: Double, hora: String, context: Context) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Última posição enviada", fontWeight = FontWeight.Bold)
        // Locale.US forces a dot as the decimal separator, so coordinates read the same whatever
        // the device language, rounded to five decimals.
        Text("%.5f, %.5f".format(Locale.US, lat, lng), color = Color.Gray)
        Text("Às $hora", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
        // The geo URI sets both the map centre and a query, so map apps can drop a pin there.
        // runCatching swallows the failure when no installed app can handle the intent.
        TextButton(onClick = {
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng"))) }
        }) { Text("Ver no mapa") }
    }
}
