package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.runtime.MutableState

import ao.bofil.rotaescolar.data.model.MensalidadeColetiva
import ao.bofil.rotaescolar.data.model.PagamentoColetivoResponse

/** Alterna a seleção de uma mensalidade ao clicar na linha. */
private class PagamentoColetivoAlternarClick(
    private val coletiva: MensalidadeColetiva,
    private val selecionadas: MutableState<Set<Int>>,
    private val dados: PagamentoColetivoResponse
) : () -> Unit {
    override operator fun invoke() {
        alternar(selecionadas, dados, coletiva.id)
    }
}

/** Alterna a seleção de uma mensalidade ao mudar a caixa de verificação. */
private class PagamentoColetivoAlternarToggle(
    private val coletiva: MensalidadeColetiva,
    private val selecionadas: MutableState<Set<Int>>,
    private val dados: PagamentoColetivoResponse
) : (Boolean) -> Unit {
    /**
     * The checked value is ignored. Both handlers toggle by id, so a row click and a checkbox
     * change always act the same, including refusing invalid additions.
     */
    override operator fun invoke(checked: Boolean) {
        alternar(selecionadas, dados, coletiva.id)
    }
}
