/*
 * Loads one student's pass from the repository and exposes it, a loading flag and an error message
 * as read-only state flows. Each carregar call runs one coroutine in the view model scope. The
 * Factory lets the view model provider build it with a given repository.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import ao.bofil.rotaescolar.data.model.Passe
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PasseViewModel(private val repository: BofilRepository) : ViewModel() {
    private val _passe = MutableStateFlow<Passe?>(null)
    val passe: StateFlow<Passe?> = _passe

    /**
     * Starts true so the screen shows loading before the first carregar call finishes.
     */
    private val _carregando = MutableStateFlow(true)
    val carregando: StateFlow<Boolean> = _carregando

    private val _erro = MutableStateFlow<String?>(null)
    val erro: StateFlow<String?> = _erro

    /**
     * Holds the running load so the next carregar can cancel it.
     */
    private var carga: Job? = null

    fun carregar(alunoId: Int) {
        // A new call cancels the previous load, so an older result never overwrites the new one.
        carga?.cancel()
        carga = viewModelScope.launch {
            _carregando.value = true
            // On error the last pass stays and only erro changes, and Pendente changes nothing,
            // but both still reach the reset of carregando.
            when (val r = repository.passeDoAluno(alunoId)) {
                is Resultado.Sucesso -> {
                    _passe.value = r.dados
                    _erro.value = null
                }
                is Resultado.Erro -> _erro.value = r.mensagem
                is Resultado.Pendente -> {}
            }
            _carregando.value = false
        }
    }

    class Factory(private val repository: BofilRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PasseViewModel(repository) as T
    }
}
