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

/**
 * Devolve a mensagem que recusa a seleção, ou null quando ela é válida: com porOrdem, os meses de
 * cada filho só podem ser marcados por ordem, sem saltar nenhum anterior.
 */
internal fun validarSelecaoColetiva(
    selecao: Set<Int>,
    dados: PagamentoColetivoResponse,
    @Suppress("UNUSED_PARAMETER") temSelecao: Boolean,
    porOrdem: Boolean
): String? {
    if (!porOrdem) return null
    // A month after a child's first unselected month breaks the order.
    val filhosComMesPorMarcar = mutableSetOf<Int>()
    dados.mensalidades.forEach { m ->
        if (m.id !in selecao) filhosComMesPorMarcar += m.aluno_id
        else if (m.aluno_id in filhosComMesPorMarcar) {
            return "Os meses de cada filho são pagos por ordem: marque primeiro o mês anterior de ${m.aluno_nome}."
        }
    }
    return null
}
