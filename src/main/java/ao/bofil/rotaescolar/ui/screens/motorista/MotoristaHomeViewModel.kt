/*
 * Shows the driver's routes, first from a stored copy and then from a fresh fetch, through rota,
 * loading and error state flows. A non-silent call fills the list from the stored routes before
 * asking the repository for current ones. A successful fetch replaces the list and starts an
 * offline package update in its own coroutine.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import ao.bofil.rotaescolar.data.model.Rota
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MotoristaHomeViewModel(private val repository: BofilRepository) : ViewModel() {
    private val _rotas = MutableStateFlow<List<Rota>>(emptyList())
    val rotas: StateFlow<List<Rota>> = _rotas

    private val _carregando = MutableStateFlow(true)
    val carregando: StateFlow<Boolean> = _carregando

    private val _erro = MutableStateFlow<String?>(null)
    val erro: StateFlow<String?> = _erro

    /**
     * silencioso skips the stored copy and leaves carregando alone until the fetch ends.
     */
    fun carregar(silencioso: Boolean = false) {
        viewModelScope.launch {
            if (!silencioso) {
                repository.minhaRotaGuardada()
                    ?.also { _rotas.value = it; _erro.value = null }
                // If the stored copy has two routes, carregando becomes false and the fetch runs
                // without a spinner.
                _carregando.value = _rotas.value.isEmpty()
            }
            // A failed fetch only sets erro when the list is empty, so stored routes stay visible
            // without a message.
            when (val r = repository.minhaRota()) {
                is Resultado.Sucesso -> {
                    _rotas.value = r.dados
                    _erro.value = null
                    // Launched separately so carregando turns false without waiting for this
                    // update.
                    viewModelScope.launch { repository.atualizarPacotesOffline(r.dados, 300000L) }
                }
                is Resultado.Erro -> if (_rotas.value.isEmpty()) _erro.value = r.mensagem
                is Resultado.Pendente -> { }
            }
            _carregando.value = false
        }
    }

    class Factory(private val repository: BofilRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MotoristaHomeViewModel(repository) as T
    }
}
