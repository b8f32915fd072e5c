package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ao.bofil.rotaescolar.ui.theme.bofilRed

/**
 * Returns the floating button as a composable slot. A tap calls aoNovoAluno directly, with a
 * bofilRed fill and white content.
 */
private fun botaoNovoAluno(aoNovoAluno: () -> Unit): @Composable () -> Unit = {
                        ExtendedFloatingActionButton(
                            onClick = aoNovoAluno,
                            containerColor = bofilRed,
                            contentColor = Color.White,
                            content = `ComposableSingletons$EncarregadoHomeScreenKt`.lambda_6
                        )
                    }
