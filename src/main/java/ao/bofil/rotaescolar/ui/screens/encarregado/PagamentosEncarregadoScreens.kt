package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ao.bofil.rotaescolar.data.model.AcessoPagamento
import ao.bofil.rotaescolar.ui.screens.comum.formatarData
import ao.bofil.rotaescolar.ui.theme.amberWarn
import ao.bofil.rotaescolar.ui.theme.greenTrust

private val MESES_PT = listOf(
    "Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
    "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro",
)

/**
 * Unknown states are shown as their raw code.
 */
private fun rotuloEstadoMensalidade(estado: String): String = when (estado) {
    "pago" -> "Pago"
    "em_confirmacao" -> "Em confirmação"
    "pendente" -> "Por pagar"
    "atrasado" -> "Em atraso"
    "cancelado" -> "Cancelado"
    else -> estado
}

@Composable
internal fun TextoAcesso(acesso: AcessoPagamento?) {
    // Null draws nothing at all.
    if (acesso == null) return
    // Access counts as active only when a limit date is present as well; a true flag without a
    // date falls through to the warning text.
    if (acesso.tem_acesso && acesso.data_limite != null) {
        // A missing day count is shown as 0 days rather than hidden.
        val dias = acesso.dias_restantes ?: 0
        Text(
            "Acesso pago até ${formatarData(acesso.data_limite)} ($dias ${if (dias == 1) "dia" else "dias"})" +
                if (acesso.meses_pagos_adiante > 1) " · ${acesso.meses_pagos_adiante} meses pagos" else "",
            style = MaterialTheme.typography.bodySmall,
            color = greenTrust,
            fontWeight = FontWeight.SemiBold,
        )
    } else {
        Text(
            "Sem período de acesso pago ativo.",
            style = MaterialTheme.typography.bodySmall,
            color = amberWarn,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun EcraMensagem(mensagem: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(mensagem, color = Color.Gray)
    }
}

// ═══════════════════════════════ Lista + calendário ═════════════════════════
