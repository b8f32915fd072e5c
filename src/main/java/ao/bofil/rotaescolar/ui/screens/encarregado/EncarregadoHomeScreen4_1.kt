package ao.bofil.rotaescolar.ui.screens.encarregado

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ao.bofil.rotaescolar.util.abrirSuporteWhatsApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns the top bar as a composable slot. The menu button opens the drawer through escopoDrawer
 * because open() suspends for its animation and onClick cannot. Actions appear in this order:
 * WhatsApp support, notifications, end session. The last one calls aoTerminarSessao directly and
 * does not close the drawer.
 */
private fun barraSuperiorEncarregado(
    escopoDrawer: CoroutineScope,
    drawerState: DrawerState,
    aoAbrirNotificacoes: () -> Unit,
    aoTerminarSessao: () -> Unit,
    context: Context
): @Composable () -> Unit = {
        TopAppBar(
            title = `ComposableSingletons$EncarregadoHomeScreenKt`.lambda_1,
            navigationIcon = {
                IconButton(onClick = { escopoDrawer.launch { drawerState.open() } },
                    content = `ComposableSingletons$EncarregadoHomeScreenKt`.lambda_2)
            },
            actions = {
                IconButton(onClick = { abrirSuporteWhatsApp(context) },
                    content = `ComposableSingletons$EncarregadoHomeScreenKt`.lambda_3)
                IconButton(onClick = aoAbrirNotificacoes,
                    content = `ComposableSingletons$EncarregadoHomeScreenKt`.lambda_4)
                IconButton(onClick = aoTerminarSessao,
                    content = `ComposableSingletons$EncarregadoHomeScreenKt`.lambda_5)
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
        )
    }
