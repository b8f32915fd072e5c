/*
 * Holds the Mensalidade list of one aluno and a loading flag as StateFlows. carregar replaces any
 * running job kept in carga with a new one that asks mensalidadesDoAluno and turns its Resultado
 * into the list.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ao.bofil.rotaescolar.data.model.Mensalidade
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MensalidadesViewModel(
    private val repository: BofilRepository,
) : ViewModel() {

    private val _mensalidades = MutableStateFlow<List<Mensalidade>>(emptyList())
    val mensalidades: StateFlow<List<Mensalidade>> = _mensalidades

    private val _carregando = MutableStateFlow(true)
    val carregando: StateFlow<Boolean> = _carregando

    /**
     * Last started load job, or null before the first carregar; only used for cancelling.
     */
    private var carga: Job? = null

    fun carregar(alunoId: Int) {
        // A new call cancels the previous load, so an older result never overwrites the new one.
        carga?.cancel()
        carga = viewModelScope.launch {
            _carregando.value = true
            // On Erro the list becomes empty, so rows from a previously loaded aluno never stay;
            // Pendente changes nothing.
            when (val r = repository.mensalidadesDoAluno(alunoId)) {
                is Resultado.Sucesso -> _mensalidades.value = r.dados
                is Resultado.Erro -> _mensalidades.value = emptyList()
                is Resultado.Pendente -> Unit
            }
            // Runs after every branch, so the flag ends false whatever the Resultado.
            _carregando.value = false
        }
    }

    class Factory(
        private val repository: BofilRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MensalidadesViewModel(repository) as T
    }
}
