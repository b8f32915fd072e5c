/*
 * Exposes a list of Aluno, a loading flag and an error text as read-only StateFlows, written only
 * by carregar. A normal call shows the repository's stored copy first, then replaces it with the
 * meusAlunos result.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ao.bofil.rotaescolar.data.model.Aluno
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EncarregadoHomeViewModel(
    private val repository: BofilRepository,
) : ViewModel() {

    private val _alunos = MutableStateFlow<List<Aluno>>(emptyList())
    val alunos: StateFlow<List<Aluno>> = _alunos

    private val _carregando = MutableStateFlow(true)
    val carregando: StateFlow<Boolean> = _carregando

    private val _erro = MutableStateFlow<String?>(null)
    val erro: StateFlow<String?> = _erro

    fun carregar(silencioso: Boolean = false) {
        viewModelScope.launch {
            // Silent calls skip the stored copy and leave carregando as it is, so a refresh does
            // not show loading.
            if (!silencioso) {
                repository.meusAlunosGuardados()?.let {
                    _alunos.value = it
                    _erro.value = null
                }
                // Loading stays on only when nothing was stored; with 3 stored alunos they show at
                // once, with carregando false, while meusAlunos runs.
                _carregando.value = _alunos.value.isEmpty()
            }
            when (val r = repository.meusAlunos()) {
                is Resultado.Sucesso -> {
                    _alunos.value = r.dados
                    _erro.value = null
                }
                is Resultado.Erro -> {
                    // The error shows only when no list is on screen; otherwise the older list
                    // stays.
                    if (_alunos.value.isEmpty()) {
                        _erro.value = r.mensagem
                    }
                }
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
            EncarregadoHomeViewModel(repository) as T
    }
}
