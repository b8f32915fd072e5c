/*
 * Renders the advance-payment form body for one pupil, showing the name, the access line, the
 * monthly value, a month picker and the total. The picker reads and writes the caller-owned
 * selecionados state, so each change of selection recomposes this content. The total is passed in
 * and only displayed here.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ao.bofil.rotaescolar.data.model.InfoAdiantadoResponse
import ao.bofil.rotaescolar.data.model.MesPagavel
import ao.bofil.rotaescolar.ui.screens.comum.formatarKz
import ao.bofil.rotaescolar.ui.theme.BofilRed

@Composable
internal fun AdiantadoConteudo(
    info: InfoAdiantadoResponse,
    listaMeses: List<MesPagavel>,
    total: Double,
    selecionados: MutableState<List<String>>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A missing pupil gives an empty title instead of failing on null.
        Text(
            text = info.aluno?.nome ?: "",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(Modifier.height(4.dp))
        TextoAcesso(info.acesso)

        Spacer(Modifier.height(8.dp))
        // With no monthly value the line reads "Kz —" instead of a formatted amount.
        Text(
            text = "Valor mensal: Kz ${info.valor_mensal?.let { formatarKz(it) } ?: "—"}",
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(14.dp))

        Text(text = "Escolha os meses a pagar",
            style = MaterialTheme.typography.labelLarge)

        Spacer(Modifier.height(6.dp))

        // An empty list replaces the picker with a grey notice, so no months can be selected.
        if (listaMeses.isEmpty()) {
            Text(
                text = "Não há meses disponíveis para pagamento.",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            // Each change from the picker replaces the whole list held in selecionados, and the
            // cap passed in comes from max_meses.
            SeletorDeMesesPagaveis(
                meses = listaMeses,
                valorMensal = info.valor_mensal,
                selecionados = selecionados.value,
                maximo = info.max_meses,
                aoMudar = { selecionados.value = it },
            )
        }

        Spacer(Modifier.height(10.dp))
        // This composable never sums the selected months itself.
        Text(
            text = "Total: Kz ${formatarKz(total)}",
            color = BofilRed,
            fontWeight = FontWeight.Bold
        )
    }
}
