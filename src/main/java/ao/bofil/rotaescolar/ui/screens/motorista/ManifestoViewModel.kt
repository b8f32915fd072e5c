package ao.bofil.rotaescolar.ui.screens.motorista

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import ao.bofil.rotaescolar.data.model.AlunoManifesto
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ManifestoViewModel(private val repository: BofilRepository) : ViewModel() {
    private val _alunos = MutableStateFlow<List<AlunoManifesto>>(emptyList())
    val alunos: StateFlow<List<AlunoManifesto>> = _alunos

    /**
     * Starts true so the screen shows loading before carregar is first called.
     */
    private val _carregando = MutableStateFlow(true)
    val carregando: StateFlow<Boolean> = _carregando

    fun carregar(rotaId: Int) {
        viewModelScope.launch {
            _carregando.value = true
            // An error clears the list, and there is no error flow, so a failed load looks the
            // same as an empty manifest.
            when (val r = repository.manifesto(rotaId)) {
                is Resultado.Sucesso -> _alunos.value = r.dados
                is Resultado.Erro -> _alunos.value = emptyList()
                is Resultado.Pendente -> {}
            }
            // Runs after every branch, so loading also ends on Pendente.
            _carregando.value = false
        }
    }

    class Factory(private val repository: BofilRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ManifestoViewModel(repository) as T
    }
}
