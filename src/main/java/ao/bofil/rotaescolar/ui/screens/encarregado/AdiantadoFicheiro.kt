/*
 * A callback object that stores each chosen file in the shared ficheiro state, replacing any
 * earlier choice.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.runtime.MutableState

import java.io.File

internal class AdiantadoFicheiro(
    private val ficheiro: MutableState<File?>,
) : (File) -> Unit {
    override fun invoke(file: File) {
        ficheiro.value = file
    }
}
