/*
 * Shows the actions the repository keeps as pending on the device, lets the user send them all
 * with one button, and lets them discard any action the server rejected. PendenciasScreen collects
 * repository.pendentes and repository.rede.online as Compose state, so the list, the count and
 * whether the button is enabled recompose whenever either flow emits. A tap sets a local flag and
 * launches repository.sincronizarPendentes in the screen's coroutine scope, then clears the flag
 * when that call returns. While the flag is set, the button is disabled and shows a spinner.
 * CartaoPendente draws one action and offers the discard callback only when the action carries an
 * error.
 */
package ao.bofil.rotaescolar.ui.screens.comum

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ao.bofil.rotaescolar.data.local.AcaoPendente
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.theme.AmberWarn
import ao.bofil.rotaescolar.ui.theme.BofilRed
import ao.bofil.rotaescolar.ui.theme.GreenTrust
import ao.bofil.rotaescolar.ui.theme.Ink
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Pending actions saved on the device and their one-tap synchronization.
 */
@Composable
fun PendenciasScreen(repository: BofilRepository, aoVoltar: () -> Unit) {
  // When this list becomes empty, the screen switches from the queue to the "all synchronized"
  // message.
  val itens by repository.pendentes.collectAsState()
  val online by repository.rede.online.collectAsState()
  // This flag lives only in this composition, so only taps on this screen set it, and leaving the
  // screen discards it.
  val aSincronizar = remember { mutableStateOf(false) }
  // This scope is cancelled when the screen leaves composition, which also cancels a sync that is
  // still running.
  val escopo = rememberCoroutineScope()

  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text("Sincronização") },
        navigationIcon = {
          IconButton(onClick = aoVoltar) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar") }
        },
        colors = TopAppBarDefaults.topAppBarColors(
          containerColor = Ink,
          titleContentColor = Color.White
        )
      )
    }
  ) { padding ->
    Column(Modifier.fillMaxSize().padding(padding)) {
      if (itens.isEmpty()) {
        Box(
          Modifier.fillMaxSize().padding(32.dp),
          contentAlignment = Alignment.Center
        ) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.CheckCircle, null, Modifier.size(48.dp), tint = GreenTrust)
            Spacer(Modifier.height(12.dp))
            Text("Tudo sincronizado. Não há ações por enviar.", color = Color.Gray)
          }
        }
      } else {
        Column(Modifier.padding(16.dp)) {
          // Picks singular or plural by count: 1 gives "1 ação guardada", and 3 gives "3 ações
          // guardadas".
          Text(
            "${itens.size} ${if (itens.size == 1) "ação guardada" else "ações guardadas"} " +
              "neste telemóvel, à espera de internet.",
            color = Color.Gray,
            style = MaterialTheme.typography.bodyMedium
          )
          Spacer(Modifier.height(12.dp))
          // The button needs a network connection and no sync already in progress, which stops a
          // second tap from starting an overlapping sync.
          Button(
            onClick = {
              aSincronizar.value = true
              escopo.launch {
                repository.sincronizarPendentes()
                // The flag is cleared only after the suspending call completes, so the button
                // stays disabled for the whole sync.
                aSincronizar.value = false
              }
            },
            enabled = online && !aSincronizar.value,
            colors = ButtonDefaults.buttonColors(containerColor = BofilRed),
            modifier = Modifier.fillMaxWidth()
          ) {
            // The button content is chosen by the same flag that disables the button, so the
            // spinner and the disabled state appear together.
            if (aSincronizar.value) {
              CircularProgressIndicator(
                Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White
              )
              Spacer(Modifier.width(8.dp))
              Text("A sincronizar...")
            } else {
              Icon(Icons.Default.CloudUpload, null)
              Spacer(Modifier.width(8.dp))
              // When offline, the button stays disabled, and this label explains why.
              Text(if (online) "Sincronizar agora" else "Sem internet neste momento")
            }
          }
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
          // Keying by id keeps each card's remembered state attached to its action as items leave
          // the list after a sync or a discard, so ids must be unique within the list.
          items(itens, key = { it.id }) { item ->
            CartaoPendente(item) { repository.removerPendente(item.id) }
          }
        }
      }
    }
  }
}

/**
 * Draws one pending action; a non-null ultimoErro marks an action the server refused and switches
 * the icon and colour from amber upload to red error.
 */
@Composable
private fun CartaoPendente(item: AcaoPendente, aoDescartar: () -> Unit) {
  // The formatter is built once per card rather than on every recomposition, and its pattern shows
  // day, month, hour and minute but no year.
  val formato = remember { SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()) }
  Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFF7F7F7)) {
    Column(Modifier.padding(14.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
          if (item.ultimoErro != null) Icons.Default.ErrorOutline else Icons.Default.CloudUpload,
          null,
          Modifier.size(20.dp),
          tint = if (item.ultimoErro != null) BofilRed else AmberWarn
        )
        Spacer(Modifier.width(8.dp))
        Text(item.resumo, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
      }
      Spacer(Modifier.height(4.dp))
      // Date takes criadoEm as milliseconds since the epoch.
      Text(
        "Guardado em ${formato.format(Date(item.criadoEm))}",
        color = Color.Gray,
        style = MaterialTheme.typography.bodySmall
      )
      // Only refused actions can be discarded here; the others wait for the next sync.
      if (item.ultimoErro != null) {
        Spacer(Modifier.height(8.dp))
        Text(
          "O servidor recusou: ${item.ultimoErro}",
          color = BofilRed,
          style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = aoDescartar) { Text("Descartar esta ação") }
      }
    }
  }
}
