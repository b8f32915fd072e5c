/*
 * Builds the top app bar as a composable slot, with a white container, that the caller can pass
 * wherever a @Composable () -> Unit is expected. The menu icon opens the side drawer, and the
 * three action icons hand each tap to the WhatsApp support helper, aoAbrirNotificacoes and
 * aoTerminarSessao.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import ao.bofil.rotaescolar.util.abrirSuporteWhatsApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The returned lambda captures all five arguments, so each tap uses the values given when the slot
 * was built. DrawerState.open suspends until its animation ends, so it is launched in escopoDrawer
 * because onClick cannot suspend.
 */
internal fun barraSuperiorEncarregado(
    escopoDrawer: CoroutineScope,
    drawerState: DrawerState,
    aoAbrirNotificacoes: () -> Unit,
    aoTerminarSessao: () -> Unit,
    context: Context
): @Composable () -> Unit = {
        TopAppBar(
            title = { Text("BOFIL", fontWeight = FontWeight.ExtraBold) },
            navigationIcon = {
                IconButton(onClick = { escopoDrawer.launch { drawerState.open() } },
                    content = { Icon(Icons.Default.Menu, null) })
            },
            actions = {
                IconButton(onClick = { abrirSuporteWhatsApp(context) },
                    content = { Icon(Icons.AutoMirrored.Filled.Send, "Suporte via WhatsApp") })
                IconButton(onClick = aoAbrirNotificacoes,
                    content = { Icon(Icons.Default.Notifications, "Notificações") })
                IconButton(onClick = aoTerminarSessao,
                    content = { Icon(Icons.AutoMirrored.Filled.Logout, "Sair") })
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
        )
    }
