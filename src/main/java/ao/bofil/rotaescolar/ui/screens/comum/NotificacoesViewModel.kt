/*
 * Loads the user's notifications from the repository into a StateFlow list with a loading flag. It
 * marks one as read by calling the repository, then patching the list locally. Screens call
 * carregar to fill or refresh the list.
 */
package ao.bofil.rotaescolar.ui.screens.comum

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ao.bofil.rotaescolar.data.model.Notificacao
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class NotificacoesViewModel(
    private val repository: BofilRepository,
) : ViewModel() {

    private val _notificacoes = MutableStateFlow<List<Notificacao>>(emptyList())
    val notificacoes: StateFlow<List<Notificacao>> = _notificacoes

    /**
     * Starts true, so the first frame shows loading before carregar has run.
     */
    private val _carregando = MutableStateFlow(true)
    val carregando: StateFlow<Boolean> = _carregando

    fun carregar() {
        viewModelScope.launch {
            _carregando.value = true
            // Erro empties the list, while Pendente keeps the previous list in place.
            when (val r = repository.notificacoes()) {
                is Resultado.Sucesso -> _notificacoes.value = r.dados.notificacoes
                is Resultado.Erro -> _notificacoes.value = emptyList()
                is Resultado.Pendente -> Unit
            }
            _carregando.value = false
        }
    }

    fun marcarLida(id: Int) {
        viewModelScope.launch {
            repository.marcarNotificacaoLida(id)
            val atual = _notificacoes.value
            // Only items whose id matches are replaced with lida = 1, so the screen updates
            // without a reload.
            _notificacoes.value = atual.map {
                if (it.id == id) it.copy(lida = 1) else it
            }
        }
    }

    /**
     * Always builds a NotificacoesViewModel, whatever modelClass asks for.
     */
    class Factory(private val repository: BofilRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            NotificacoesViewModel(repository) as T
    }
}
