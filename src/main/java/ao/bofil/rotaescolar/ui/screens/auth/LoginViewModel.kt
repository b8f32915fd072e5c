/*
 * Holds the login form as a StateFlow that the screen observes. The change handlers write input
 * into it, and autenticar validates it before calling repository.login inside viewModelScope. A
 * success stores the returned profile, and an error stores its message. The nested Factory
 * supplies the repository to the constructor.
 */
package ao.bofil.rotaescolar.ui.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class LoginViewModel(private val repository: BofilRepository) : ViewModel() {

    private val _estado = MutableStateFlow(LoginEstado())
    val estado: StateFlow<LoginEstado> = _estado

    /**
     * Editing either field clears any earlier error message.
     */
    fun onEmailChange(v: String) = _estado.update { it.copy(email = v, erro = null) }
    fun onPasswordChange(v: String) = _estado.update { it.copy(password = v, erro = null) }

    fun autenticar() {
        // Only the e-mail is trimmed, so surrounding spaces in the password are kept and sent.
        val email = _estado.value.email.trim()
        val senha = _estado.value.password
        // A blank field fails here without touching carregando or calling the repository.
        if (email.isBlank() || senha.isBlank()) {
            _estado.update { it.copy(erro = "Preencha o e-mail e a senha.") }
            return
        }
        viewModelScope.launch {
            // Sets carregando and clears the old error before the call, so the screen can show
            // progress.
            _estado.update { it.copy(carregando = true, erro = null) }
            when (val r = repository.login(email, senha)) {
                is Resultado.Sucesso -> _estado.update {
                    it.copy(carregando = false, perfilAutenticado = r.dados.perfil)
                }
                is Resultado.Erro -> _estado.update {
                    it.copy(carregando = false, erro = r.mensagem)
                }
                is Resultado.Pendente -> {}
            }
        }
    }

    /**
     * Builds a LoginViewModel with the given repository for whatever modelClass is requested.
     */
    class Factory(private val repository: BofilRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = LoginViewModel(repository) as T
    }
}
