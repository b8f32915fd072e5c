/*
 * Keeps a guardian registration form in one immutable state object exposed as a StateFlow, and
 * each field change replaces it with a copy. registar checks the fields locally, then calls the
 * repository and turns its result into the loading, success or error flags that the screen
 * observes.
 */
package ao.bofil.rotaescolar.ui.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegistoViewModel(
    private val repository: BofilRepository,
) : ViewModel() {

    private val _estado = MutableStateFlow(RegistoEstado())
    val estado: StateFlow<RegistoEstado> = _estado

    fun onNomeChange(v: String) = _estado.update { it.copy(nome = v) }
    fun onEmailChange(v: String) = _estado.update { it.copy(email = v) }
    fun onTelefoneChange(v: String) = _estado.update { it.copy(telefone = v) }
    fun onPasswordChange(v: String) = _estado.update { it.copy(password = v) }

    fun registar() {
        // The values sent are read once here, so any edits typed while the request runs are not
        // included.
        val e = _estado.value
        // Only a blank name or e-mail, or a password under six characters, is rejected. Telefone
        // may be empty, so "abc12" fails here while "abc123" passes.
        if (e.nome.isBlank() || e.email.isBlank() || e.password.length < 6) {
            _estado.update { it.copy(erro = "Preencha o nome, e-mail e uma senha com pelo menos 6 caracteres.") }
            return
        }
        viewModelScope.launch {
            // Clearing erro here removes any earlier validation message before the request starts.
            _estado.update { it.copy(carregando = true, erro = null) }
            // Pendente shows its message through erro and leaves sucesso false, so the form does
            // not report success.
            when (val r = repository.registarEncarregado(e.nome, e.email, e.password, e.telefone)) {
                is Resultado.Sucesso -> _estado.update { it.copy(carregando = false, sucesso = true) }
                is Resultado.Erro -> _estado.update { it.copy(carregando = false, erro = r.mensagem) }
                is Resultado.Pendente -> _estado.update { it.copy(carregando = false, erro = r.mensagem) }
            }
        }
    }

    /**
     * Always builds a RegistoViewModel, whatever modelClass asks for, so the unchecked cast holds
     * only when callers request that class.
     */
    class Factory(private val repository: BofilRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = RegistoViewModel(repository) as T
    }
}
