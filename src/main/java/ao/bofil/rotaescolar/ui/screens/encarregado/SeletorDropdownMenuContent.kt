/*
 * Renders a generic read-only dropdown selector. A text field shows the label of the current item,
 * and tapping it opens a menu with a clearing entry followed by every list item. Picking any entry
 * reports it through onSelecionar and closes the menu. The caller owns the selection, and only the
 * open or closed flag lives here.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> SeletorDropdown(
    rotulo: String,
    hint: String,
    itens: List<T?>,
    itemSelecionado: T?,
    onSelecionar: (T?) -> Unit,
    rotuloItem: (T) -> String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The open flag is remembered across recompositions and reset to false on every pick or
    // dismiss.
    val expandido = remember { mutableStateOf(false) }
    // While disabled, expand requests are ignored, so the menu cannot be opened.
    ExposedDropdownMenuBox(
        expanded = expandido.value,
        onExpandedChange = { if (enabled) expandido.value = it },
        modifier = modifier.fillMaxWidth()
    ) {
        // The no-op onValueChange keeps the text fixed. A null selection shows an empty string,
        // which lets the placeholder hint appear.
        OutlinedTextField(
            value = itemSelecionado?.let(rotuloItem) ?: "",
            onValueChange = {},
            readOnly = true,
            label = { Text(rotulo) },
            placeholder = { Text(hint) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expandido.value) },
            enabled = enabled,
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            singleLine = true
        )
        ExposedDropdownMenu(
            expanded = expandido.value,
            onDismissRequest = { expandido.value = false }
        ) {
            // First entry clears the selection
            DropdownMenuItem(
                text = { Text("—") },
                onClick = { onSelecionar(null); expandido.value = false }
            )
            // Null entries in itens are allowed. They render as the same dash as the clearing
            // entry and also select null. Long labels are cut to one line with an ellipsis.
            itens.forEach { item ->
                DropdownMenuItem(
                    text = {
                        Text(
                            if (item != null) rotuloItem(item) else "—",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    },
                    onClick = {
                        onSelecionar(item)
                        expandido.value = false
                    }
                )
            }
        }
    }
}
