/*
 * Renders the driver's route picker, a start/stop toggle and a status line, using only state
 * passed in by the caller. It writes rotaId, partilhando and erro, and reads rotas, enviosOk and
 * temPermissao. Nothing here sends a position; it only sets the flags. Location permission is
 * requested once on entry and again whenever a start is attempted without it.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.IntState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ao.bofil.rotaescolar.data.model.Rota
import ao.bofil.rotaescolar.ui.screens.comum.BotaoPrimario
import ao.bofil.rotaescolar.ui.theme.BofilRed
import ao.bofil.rotaescolar.ui.theme.GreenTrust

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState

/**
 * Conteúdo do ecrã de partilha de localização do motorista.
 *
 * Lista as rotas atribuídas ao motorista e permite escolher uma delas para
 * partilhar a posição em tempo real enquanto o ecrã estiver aberto.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
internal fun ConteudoMotoristaMapa(
    temPermissao: Boolean,
    permissoes: MultiplePermissionsState,
    rotas: State<List<Rota>>,
    rotaId: MutableState<Int?>,
    partilhando: MutableState<Boolean>,
    erro: MutableState<String?>,
    enviosOk: IntState,
) {
    // The screen owns these states; the delegates read and write them.
    var partilhando by partilhando
    var erro by erro
    // Read-only views: this composable never changes the route list or the send counter.
    val rotas by rotas
    var rotaId by rotaId
    val enviosOk by enviosOk

    // Keyed on Unit, so this runs once when the content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Pede permissao assim que o ecra abre.
        permissoes.launchMultiplePermissionRequest()
    }

    // The start button is only enabled once a route is chosen, so this function does not check
    // rotaId itself. It clears any earlier error first, so a stale message cannot survive a new
    // attempt.
    fun iniciarPartilha() {
        erro = null
        if (!temPermissao) {
            // Sem permissão, volta a pedi-la em vez de iniciar a partilha.
            permissoes.launchMultiplePermissionRequest()
            // The early return leaves partilhando false, so the button stays on "Iniciar" until
            // permission is granted and the driver taps again.
            return
        }
        partilhando = true
    }

    // Only the flag is cleared. rotaId stays selected, so a later start reuses the same route
    // without picking it again.
    fun pararPartilha() {
        partilhando = false
    }

        Column(Modifier.padding(18.dp)) {
            Text("Rota em que está agora", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // With an empty list no radio buttons are drawn. A rotaId chosen earlier is not reset
            // here, so the start button can still be enabled.
            if (rotas.isEmpty()) {
                Text(
                    "Não tem nenhuma rota atribuída no momento.",
                    color = Color.Gray,
                )
            } else {
                rotas.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Selection compares ids, so two routes with the same id would both show
                        // as selected. Disabling while sharing locks the route for the whole
                        // share.
                        RadioButton(
                            selected = rotaId == r.id,
                            onClick = { rotaId = r.id },
                            enabled = !partilhando,
                            colors = RadioButtonDefaults.colors(selectedColor = BofilRed),
                        )
                        Column {
                            Text(r.nome, fontWeight = FontWeight.SemiBold)
                            Text("Turno: ${r.turno}", color = Color.Gray,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            if (!partilhando) {
                // ativo = rotaId != null blocks a start until a route is picked.
                BotaoPrimario("Iniciar partilha de localização",
                    ativo = rotaId != null, onClick = { iniciarPartilha() })
            } else {
                OutlinedButton(
                    onClick = { pararPartilha() },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(999.dp),
                ) { Text("Parar partilha") }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                when {
                    partilhando -> "A partilhar localização em tempo real... ($enviosOk envios)"
                    !temPermissao -> "É necessária a permissão de localização para partilhar a posição."
                    else -> "A localização só é partilhada enquanto este ecrã estiver aberto e a partilha ativa."
                },
                color = if (partilhando) GreenTrust else Color.Gray,
                style = MaterialTheme.typography.bodySmall,
            )
        }
}
