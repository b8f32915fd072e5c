package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.runtime.MutableState

import ao.bofil.rotaescolar.data.model.PagamentoColetivoResponse

internal fun alternar(
    selecionadas: MutableState<Set<Int>>,
    dados: PagamentoColetivoResponse,
    id: Int
) {
    val atual = selecionadas.value.toMutableSet()
    // Removal always succeeds. An addition is kept only if the enlarged set passes validation.
    if (id in atual) atual.remove(id)
    else if (validarSelecaoColetiva(atual + id, dados, selecionadas.value.isNotEmpty(), true) == null) atual.add(id)
    selecionadas.value = atual
}
