package ao.bofil.rotaescolar.ui.screens.comum

import androidx.compose.ui.graphics.vector.ImageVector

/** Item de menu lateral. */
data class ItemMenuLateral(
    val icone: ImageVector,
    val rotulo: String,
    val selecionado: Boolean = false,
    val contador: Int? = null,
    val onClick: () -> Unit,
)
