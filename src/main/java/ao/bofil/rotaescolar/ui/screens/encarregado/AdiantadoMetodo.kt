/*
 * A callback object that writes each given string into the shared metodo state, overwriting the
 * previous value.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.runtime.MutableState

internal class AdiantadoMetodo(
    private val metodo: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        metodo.value = value
    }
}
