package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ao.bofil.rotaescolar.data.model.PagamentoColetivoResponse
import ao.bofil.rotaescolar.ui.screens.comum.formatarData
import ao.bofil.rotaescolar.ui.screens.comum.formatarKz
import ao.bofil.rotaescolar.ui.theme.BofilRed

/**
 * Conteúdo da seleção de mensalidades do pagamento coletivo: a lista
 * de mensalidades selecionáveis (cada linha com nome do aluno, mês de
 * referência, data de vencimento e valor) e o total selecionado.
 */
@Composable
fun componentePagamentoColetivoSelecao(
    dados: PagamentoColetivoResponse,
    bloqueadas: Set<Int>,
    selecionadas: MutableState<Set<Int>>,
    total: Double,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            "Selecione as mensalidades a incluir",
            fontWeight = FontWeight.Bold,
        )
        if (dados.mensalidades.isEmpty()) {
            // Estado vazio: sugere gerar mensalidades futuras.
            Text(
                "Não tem mensalidades pendentes de momento. Escolha "
                    + "meses acima para gerar mensalidades futuras de "
                    + "qualquer filho — assim que adicionadas, aparecem "
                    + "aqui para poder agrupar num único pagamento.",
                modifier = Modifier.padding(top = 6.dp),
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Aviso sobre a ordem de pagamento dos meses de cada filho.
            Text(
                "Os meses de cada filho são pagos por ordem: só pode marcar um mês depois de marcar o anterior.",
                modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Rows follow the order of dados.mensalidades. Nothing is sorted or grouped by student
        // here.
        dados.mensalidades.forEach { m ->
            // Mensalidades bloqueadas aparecem semitransparentes e não
            // podem ser marcadas.
            val bloqueada = m.id in bloqueadas
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(if (bloqueada) 0.5f else 1f)
                    .clickable(enabled = !bloqueada) {
                        // Clicking the row and clicking the checkbox go through the same
                        // alternar call, so both toggle the selection the same way. A
                        // blocked row disables both.
                        alternar(selecionadas, dados, m.id)
                    }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checked state is read from selecionadas on every recomposition, so a
                // change to that set updates the checkbox.
                Checkbox(
                    checked = m.id in selecionadas.value,
                    onCheckedChange = { alternar(selecionadas, dados, m.id) },
                    enabled = !bloqueada,
                    colors = CheckboxDefaults.colors(checkedColor = BofilRed),
                )
                // Weight 1 lets the name and month column take the free width, which pushes the
                // amount to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(m.aluno_nome, fontWeight = FontWeight.SemiBold)
                    // Mês de referência + quando vence.
                    Text(
                        rotuloMes(m.referencia_periodo) +
                            " · vence " + formatarData(m.data_vencimento) +
                            // Marca as mensalidades atrasadas.
                            if (m.estado == "atrasado") " · EM ATRASO" else "",
                        color = if (m.estado == "atrasado") BofilRed else Color.Gray,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // valor is a string: if it does not parse as a number, it is shown as received,
                // still prefixed with "Kz".
                Text("Kz ${m.valor.toDoubleOrNull()?.let { formatarKz(it) } ?: m.valor}")
            }
        }
        // With no mensalidades there is nothing to total, so the divider and total row are left
        // out.
        if (dados.mensalidades.isNotEmpty()) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    "Total selecionado (${selecionadas.value.size})",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                )
                // The total comes from the caller and is not summed here. The count beside it is
                // the size of the current selection set.
                Text("Kz ${formatarKz(total)}", color = BofilRed, fontWeight = FontWeight.Bold)
            }
        }
    }
}
