/*
 * A callback object that writes each given string into the shared referencia state, overwriting
 * the previous value.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.runtime.MutableState

internal class AdiantadoReferencia(
    private val referencia: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        referencia.value = value
    }
}
