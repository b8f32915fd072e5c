/*
 * Loads the historicoEmbarques list for one aluno into a StateFlow with a loading flag. Each
 * carregar cancels the earlier job held in carga, starts a new one in viewModelScope and maps the
 * Resultado to the list.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ao.bofil.rotaescolar.data.model.EmbarqueHistoricoItem
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HistoricoEmbarquesViewModel(
    private val repository: BofilRepository,
) : ViewModel() {

    private val _historico = MutableStateFlow<List<EmbarqueHistoricoItem>>(emptyList())
    val historico: StateFlow<List<EmbarqueHistoricoItem>> = _historico

    private val _carregando = MutableStateFlow(true)
    val carregando: StateFlow<Boolean> = _carregando

    /**
     * Null until the first carregar; afterwards the latest load job.
     */
    private var carga: Job? = null

    fun carregar(alunoId: Int) {
        // A new call cancels the previous load, so an older result never overwrites the new one.
        carga?.cancel()
        carga = viewModelScope.launch {
            // Reset on each call because an earlier finished load has already switched it off.
            _carregando.value = true
            // Erro empties the list instead of leaving another aluno's rows; Pendente keeps the
            // list as it was.
            when (val r = repository.historicoEmbarques(alunoId)) {
                is Resultado.Sucesso -> _historico.value = r.dados
                is Resultado.Erro -> _historico.value = emptyList()
                is Resultado.Pendente -> Unit
            }
            _carregando.value = false
        }
    }

    class Factory(
        private val repository: BofilRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            HistoricoEmbarquesViewModel(repository) as T
    }
}
