package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ao.bofil.rotaescolar.data.model.AlunoAreaPagamento
import ao.bofil.rotaescolar.ui.screens.comum.BotaoPrimario
import ao.bofil.rotaescolar.ui.screens.comum.EstadoBadge
import ao.bofil.rotaescolar.ui.screens.comum.formatarData
import ao.bofil.rotaescolar.ui.screens.comum.formatarKz
import ao.bofil.rotaescolar.ui.theme.bofilRed

// Draws the payment card for one student.
@Composable
private fun CartaoAreaPagamento(
    aluno: AlunoAreaPagamento,
    aoPagarMensalidade: (alunoId: Int, mensalidadeId: String) -> Unit,
    aoPagarAdiantado: (alunoId: Int) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        tonalElevation = 1.dp,
    ) {
        Column(Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight takes the width left over, keeping the badge pinned to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(aluno.nome, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // The school line is omitted when no school name is set.
                    aluno.escola_nome?.let {
                        Text(it, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    }
                }
                EstadoBadge(aluno.estado)
            }
            Spacer(Modifier.height(8.dp))
            TextoAcesso(aluno.acesso)
            // Read once so the text shown and the payment action both act on the same pending fee.
            val pend = aluno.mensalidade_pendente
            Spacer(Modifier.height(10.dp))
            if (pend != null) {
                // Falls back to the raw value when it is not a number
                val valorFormatado = pend.valor.toDoubleOrNull()?.let { formatarKz(it) } ?: pend.valor
                Text("Por pagar: ${pend.referencia_periodo} · Kz $valorFormatado", fontWeight = FontWeight.SemiBold)
                // Only the exact state "atrasado" turns the due date red. Any other state stays
                // gray.
                Text(
                    "Vence em ${formatarData(pend.data_vencimento)}",
                    color = if (pend.estado == "atrasado") bofilRed else Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text("Está tudo em dia. Pode pagar meses adiantados.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(14.dp))
            // Keyed on the pending fee, both callbacks and the student, so the click handler is
            // rebuilt when any of them changes and never pays with a stale student or fee id.
            val fazerPagamento = remember(pend, aoPagarMensalidade, aoPagarAdiantado, aluno) {
                {
                    // A pending fee always takes priority. Advance payment is offered only when
                    // nothing is owed.
                    if (pend != null) {
                        aoPagarMensalidade(aluno.id, pend.mensalidade_id)
                    } else {
                        aoPagarAdiantado(aluno.id)
                    }
                }
            }
            BotaoPrimario("Fazer Pagamento", onClick = fazerPagamento)
        }
    }
}
