/*
 * Adds three icon buttons to a top bar's action row: WhatsApp support, notifications and ending
 * the session. The support button acts directly with the given Context, while the other two pass
 * the click straight to the caller's lambdas.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import ao.bofil.rotaescolar.util.abrirSuporteWhatsApp

/**
 * Declared on RowScope, so it can only be called inside a row slot such as a top app bar's
 * actions.
 */
@Composable
internal fun RowScope.AcoesTopBar(
    aoAbrirNotificacoes: () -> Unit,
    aoTerminarSessao: () -> Unit,
    context: Context,
) {
    IconButton(onClick = { abrirSuporteWhatsApp(context) }) {
        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Suporte via WhatsApp")
    }
    IconButton(onClick = aoAbrirNotificacoes) {
        Icon(Icons.Default.Notifications, contentDescription = "Notificações")
    }
    IconButton(onClick = aoTerminarSessao) {
        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Terminar sessão")
    }
}
