/*
 * Holds the state of a form for reporting an occurrence on a route and sends it through the
 * repository. The screen edits tipo and descricao through the change methods, then calls submeter
 * with the route id. submeter marks the state as loading, builds the request from the current
 * state and maps the repository result back into that same state flow. Factory lets a
 * ViewModelProvider build the view model with a repository.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import ao.bofil.rotaescolar.data.model.OcorrenciaRequest
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OcorrenciaViewModel(private val repository: BofilRepository) : ViewModel() {

    /**
     * Only this class writes the state; estado hands the same flow to the screen typed as a
     * read-only StateFlow.
     */
    private val _estado = MutableStateFlow(OcorrenciaEstado())
    val estado: StateFlow<OcorrenciaEstado> = _estado

    /**
     * update applies the copy atomically, so a concurrent change to another field is not lost.
     */
    fun onTipoChange(v: String) = _estado.update { it.copy(tipo = v) }
    fun onDescricaoChange(v: String) = _estado.update { it.copy(descricao = v) }

    fun submeter(rotaId: Int) {
        viewModelScope.launch {
            _estado.update { it.copy(carregando = true, erro = null) }
            // Read after the loading update, so the request carries the latest tipo and descricao;
            // a blank descricao such as "  " is sent as null.
            val s = _estado.value
            val result = repository.registarOcorrencia(
                OcorrenciaRequest(
                    tipo = s.tipo,
                    rota_id = rotaId,
                    descricao = s.descricao.ifBlank { null }
                )
            )
            // Pendente shows its message as success but also sets pendenteLocal.
            when (result) {
                is Resultado.Sucesso -> _estado.update { it.copy(carregando = false, sucesso = result.dados) }
                is Resultado.Pendente -> _estado.update { it.copy(carregando = false, sucesso = result.mensagem, pendenteLocal = true) }
                is Resultado.Erro -> _estado.update { it.copy(carregando = false, erro = result.mensagem) }
                else -> {}
            }
        }
    }

    /**
     * Returns an OcorrenciaViewModel whatever class is requested, hence the unchecked cast
     * suppression.
     */
    class Factory(private val repository: BofilRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = OcorrenciaViewModel(repository) as T
    }
}
