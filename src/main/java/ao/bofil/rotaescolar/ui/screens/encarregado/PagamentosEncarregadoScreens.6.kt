package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ao.bofil.rotaescolar.data.model.MesPagavel
import ao.bofil.rotaescolar.ui.screens.comum.formatarData
import ao.bofil.rotaescolar.ui.screens.comum.formatarKz
import ao.bofil.rotaescolar.ui.theme.AmberWarn
import ao.bofil.rotaescolar.ui.theme.BofilRed
import ao.bofil.rotaescolar.ui.theme.GreenTrust

// Selector of payable months: lists each month with its state and selection, and
// shows a summary or warning message below the list.

@Composable
private fun SeletorDeMesesPagaveis(
    meses: List<MesPagavel>,
    valorMensal: Double?,
    selecionados: List<String>,
    maximo: Int,
    aoMudar: (List<String>) -> Unit,
) {
    val pagaveis = meses.filter { it.pagavel }
    // The warning is kept across recompositions and replaces the summary below once set; nothing
    // here sets it back to null.
    var aviso by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Cada mês vai do dia 5 ao dia 4 do mês seguinte e os meses são pagos por ordem.",
            style = MaterialTheme.typography.bodySmall,
            color = Color.Gray,
        )
        meses.forEach { mes ->
            val indexPagavel = pagaveis.indexOfFirst { it.referencia == mes.referencia }
            val selecionado = mes.referencia in selecionados
            val (etiqueta, corEtiqueta) = if (mes.pagavel) {
                when (mes.estado) {
                    "em_atraso" -> "Em atraso" to BofilRed
                    "em_curso" -> "Mês em curso" to AmberWarn
                    else -> "Adiantado" to Color.Gray
                }
            } else {
                when (mes.estado) {
                    "pago" -> "Pago" to GreenTrust
                    "em_confirmacao" -> "A aguardar aprovação" to AmberWarn
                    "cancelado" -> "Cancelado" to Color.Gray
                    else -> "Indisponível" to Color.Gray
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = when {
                    // Selection wins over the payable colour.
                    selecionado -> BofilRed.copy(alpha = 0.08f)
                    mes.pagavel -> Color.White
                    else -> Color(0xFFF3F3F3)
                },
                border = BorderStroke(1.dp, if (selecionado) BofilRed else Color(0xFFE2E2E2)),
            ) {
                Row(
                    modifier = Modifier
                        .then(if (mes.pagavel) Modifier.clickable {
                            // Selection is always a prefix of the payable months, in order. A
                            // month is added only when its index among payable months equals the
                            // current count, and only the last selected one can be removed.
                            // Example: with payable [A, B, C] and [A] selected, tapping B gives
                            // [A, B]; tapping C leaves [A] and warns to start with B.
                            aoMudar(
                                if (selecionado) {
                                    // Só quem está no fim da sequência se desmarca
                                    if (indexPagavel == selecionados.size - 1)
                                        // Tapping a selected month that is not last returns the
                                        // list unchanged and sets no warning.
                                        selecionados - mes.referencia else selecionados
                                } else if (selecionados.size < maximo &&
                                    (indexPagavel == selecionados.size)
                                ) {
                                    selecionados + mes.referencia
                                } else {
                                    // When maximo is zero or less, every add is refused with this
                                    // message.
                                    if (selecionados.size >= maximo) {
                                        aviso = "O máximo é $maximo meses por envio."
                                    } else {
                                        aviso = "Selecione os meses por ordem: comece por " +
                                            "${pagaveis.getOrNull(selecionados.size)?.rotulo ?: "—"}."
                                    }
                                    // Rejected taps still call aoMudar, with the same list.
                                    selecionados
                                }
                            )
                        } else Modifier)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (mes.pagavel) {
                        Checkbox(
                            checked = selecionado,
                            onCheckedChange = null,
                            modifier = Modifier.padding(end = 4.dp),
                            colors = CheckboxDefaults.colors(checkedColor = BofilRed),
                        )
                    } else {
                        // Non-payable months show a dot in the label colour where the checkbox
                        // would be.
                        Box(
                            modifier = Modifier
                                .padding(start = 14.dp, end = 18.dp)
                                .size(10.dp)
                                .background(corEtiqueta, CircleShape),
                        )
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(
                            mes.rotulo,
                            fontWeight = FontWeight.SemiBold,
                            color = if (mes.pagavel) Color.Unspecified else Color.Gray,
                        )
                        Text(
                            "${formatarData(mes.inicio)} a ${formatarData(mes.fim)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray,
                        )
                    }
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.End,
                    ) {
                        Text(
                            etiqueta,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = corEtiqueta,
                        )
                        if (mes.pagavel) {
                            Text(
                                "Kz ${formatarKz(mes.valor ?: valorMensal ?: 0.0)}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }

        // This is the first payable month not yet selected, or null when all are selected.
        val proximo = pagaveis.getOrNull(selecionados.size)
        Text(
            aviso ?: when {
                selecionados.isEmpty() ->
                    "Nenhum mês selecionado. Comece por ${proximo?.rotulo ?: "—"}."
                else -> "${selecionados.size} ${if (selecionados.size == 1) "mês selecionado" else "meses selecionados"}."
            },
            style = MaterialTheme.typography.bodySmall,
            color = if (aviso != null) BofilRed else Color.Gray,
        )
    }
}
