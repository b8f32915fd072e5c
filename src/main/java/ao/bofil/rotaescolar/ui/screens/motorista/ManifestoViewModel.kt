/*
 * Loads the student manifest for one route and exposes the list, a loading flag and an error
 * message as read-only state flows. carregar keeps only the latest load alive by cancelling the
 * previous Job. Only the latest load is shown, so switching routes quickly does not mix results.
 * The Factory builds it with a given repository.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import ao.bofil.rotaescolar.data.model.AlunoManifesto
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ManifestoViewModel(private val repository: BofilRepository) : ViewModel() {
    private val _alunos = MutableStateFlow<List<AlunoManifesto>>(emptyList())
    val alunos: StateFlow<List<AlunoManifesto>> = _alunos

    /**
     * True at start, so the screen shows loading before the first carregar call completes.
     */
    private val _carregando = MutableStateFlow(true)
    val carregando: StateFlow<Boolean> = _carregando

    private val _erro = MutableStateFlow<String?>(null)
    val erro: StateFlow<String?> = _erro

    /**
     * Holds the current load; null until carregar is first called.
     */
    private var carga: Job? = null

    fun carregar(rotaId: Int) {
        // A new call cancels the previous load, so an older route's result never overwrites it.
        carga?.cancel()
        carga = viewModelScope.launch {
            _carregando.value = true
            // An error clears the list and keeps its message, so a failed load is not shown as an
            // empty manifest.
            when (val r = repository.manifesto(rotaId)) {
                is Resultado.Sucesso -> {
                    _alunos.value = r.dados
                    _erro.value = null
                }
                is Resultado.Erro -> {
                    _alunos.value = emptyList()
                    _erro.value = r.mensagem
                }
                is Resultado.Pendente -> {}
            }
            // Reached after any of the three outcomes, but not by a job that was cancelled
            // mid-request.
            _carregando.value = false
        }
    }

    /**
     * Builds a ManifestoViewModel with the given repository, whatever class is asked for.
     */
    class Factory(private val repository: BofilRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ManifestoViewModel(repository) as T
    }
}
