package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ao.bofil.rotaescolar.ui.theme.BofilRed

/**
 * Returns the floating button as a composable slot. A tap calls aoNovoAluno directly, with a
 * BofilRed fill and white content.
 */
private fun botaoNovoAluno(aoNovoAluno: () -> Unit): @Composable () -> Unit = {
                        ExtendedFloatingActionButton(
                            onClick = aoNovoAluno,
                            containerColor = BofilRed,
                            contentColor = Color.White,
                            content = { Icon(Icons.Default.PersonAdd, null); Text("Novo") }
                        )
                    }
