package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ao.bofil.rotaescolar.data.model.SituacaoAluno
import ao.bofil.rotaescolar.ui.screens.comum.formatarData
import ao.bofil.rotaescolar.ui.screens.comum.formatarKz
import ao.bofil.rotaescolar.ui.theme.BofilRed
import ao.bofil.rotaescolar.ui.theme.AmberWarn
import ao.bofil.rotaescolar.ui.theme.GreenTrust

private val MESES_PT = listOf(
    "Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
    "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro",
)

/** Rótulo legível de uma referência "YYYY-MM" (ex.: "2026-03" → "Março 2026"). */
private fun rotuloMes(referencia: String): String {
    val partes = referencia.split("-")
    val mes = partes.getOrNull(1)?.toIntOrNull()
    // Falls back to the raw reference when there is no month part or the month is not 1..12, e.g.
    // "2026-13" or "2026" come back unchanged. The year part is not checked.
    return if (partes.size >= 2 && mes != null && mes in 1..12) "${MESES_PT[mes - 1]} ${partes[0]}" else referencia
}

// ── Lista de alunos ────────────────────────────────────────────────────────────

@Composable
private fun LegendaCores() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color.White,
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text("Legenda", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            LinhaLegenda("#2e7d32", "Paga")
            LinhaLegenda("#26c6da", "Próximo mês por pagar (aberta)")
            LinhaLegenda("#6a1b9a", "Mês em curso — ainda dentro do prazo (aberta por este mês: se não pagar antecipado, será gerada a seguinte)")
            LinhaLegenda("#ffc107", "Próximo mês por pagar (fechada)")
            LinhaLegenda("#ef6c00", "Mês seguinte (aberta)")
            LinhaLegenda("#c62828", "Mês seguinte em dívida (fechada)")
            LinhaLegenda("#111111", "Meses anteriores (aberta)")
            LinhaLegenda("#757575", "Meses anteriores (fechada)")
            LinhaLegenda("#9e9e9e", "Vazio / sem mensalidade")
        }
    }
}

@Composable
private fun CartaoSituacao(bloco: SituacaoAluno, aoEnviarComprovativo: (Int, String) -> Unit) {
    // Starts collapsed. Plain remember keeps this only while the card stays in composition, and it
    // does not survive configuration changes.
    var historicoAberto by remember { mutableStateOf(false) }
    val aluno = bloco.aluno
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color.White,
        shape = RoundedCornerShape(16.dp),
        tonalElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(aluno.nome, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            aluno.escola_nome?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Color.Gray) }
            Spacer(Modifier.height(6.dp))
            // The days-left part appears only when dias_restantes_mes_atual is non-null. The whole
            // line turns red as soon as there is at least one debt.
            Text(
                "Pagas: ${bloco.total_pagas} · Em dívida: ${bloco.total_dividas}" +
                    (bloco.dias_restantes_mes_atual?.let { " · Mês em curso: $it dia(s) para vencer" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = if (bloco.total_dividas > 0) BofilRed else Color.Gray,
            )
            TextoAcesso(bloco.acesso)

            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = Color(0xFFEDEBE7))
            // With no rows, forEach below draws nothing, so this message is the only content
            // between the dividers.
            if (bloco.mensalidades.isEmpty()) {
                Text(
                    "Ainda não há mensalidades geradas.",
                    modifier = Modifier.padding(vertical = 10.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray,
                )
            }
            bloco.mensalidades.forEach { m ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                ) {
                    Box(modifier = Modifier.size(12.dp).background(corDaLinha(m.cor), CircleShape))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(m.mes_extenso, fontWeight = FontWeight.SemiBold)
                        // valor arrives as text. When it parses as a number it goes through
                        // formatarKz, otherwise it is shown exactly as received.
                        Text(
                            "${rotuloEstadoMensalidade(m.estado)} · Kz ${
                                m.valor.toDoubleOrNull()?.let { formatarKz(it) } ?: m.valor
                            }",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray,
                        )
                    }
                    // Only "pendente" and "atrasado" rows offer "Pagar". Every other state,
                    // including unknown ones, shows no button.
                    if (m.estado == "pendente" || m.estado == "atrasado") {
                        // Keyed on the callback and the row, so the click lambda is rebuilt only
                        // when one of them changes, not on every recomposition.
                        TextButton(onClick = remember(aoEnviarComprovativo, m) {
                            { aoEnviarComprovativo(m.id, m.referencia) }
                        }) {
                            Icon(Icons.Default.Receipt, null)
                            Spacer(Modifier.width(4.dp))
                            Text("Pagar")
                        }
                    }
                }
            }

            HorizontalDivider(color = Color(0xFFEDEBE7))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable(onClick = { historicoAberto = !historicoAberto }).padding(vertical = 12.dp),
            ) {
                // The count is shown while collapsed, so the size of the history is visible
                // without expanding it.
                Text("Histórico de pagamentos (${bloco.historico.size})", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Icon(if (historicoAberto) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null)
            }
            if (historicoAberto) {
                // Inside the expanded section, so an empty history shows this message only after
                // the header is tapped.
                if (bloco.historico.isEmpty()) {
                    Text("Ainda não há pagamentos registados.", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                }
                bloco.historico.forEach { h ->
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Row {
                            Text(h.periodo_extenso, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            Text(
                                h.valor?.let { "Kz ${formatarKz(it)}" } ?: "—",
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // listOfNotNull drops missing parts, so the line has no empty separators.
                        // The date is kept only when h.data is non-null, and a "—" method
                        // placeholder is dropped. With every part missing the text is empty.
                        val detalhes = listOfNotNull(
                            h.estado_label,
                            formatarData(h.data).takeIf { h.data != null },
                            h.metodo?.takeIf { it != "—" },
                            h.referencia?.let { "Ref. $it" },
                        ).joinToString(" · ")
                        // Only "pago" is green. Any other state, or a null one, is amber.
                        Text(
                            detalhes,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (h.estado == "pago") GreenTrust else AmberWarn,
                        )
                    }
                }
            }
        }
    }
}
