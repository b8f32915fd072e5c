/*
 * Keeps the payment-proof form in one StateFlow and sends it through the repository. The change
 * handlers each overwrite one field. enviar sets the loading flag, reads the current fields, calls
 * enviarComprovativo and maps each Resultado case back into the state.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComprovativoViewModel(private val repository: BofilRepository) : ViewModel() {

    /**
     * The UI sees only the read-only estado; every write goes through update.
     */
    private val _estado = MutableStateFlow(ComprovativoEstado())
    val estado: StateFlow<ComprovativoEstado> = _estado

    fun onMetodoChange(v: String) = _estado.update { it.copy(metodo = v) }
    fun onReferenciaChange(v: String) = _estado.update { it.copy(referencia = v) }
    fun onTipoTrajetoChange(v: String) = _estado.update { it.copy(tipoTrajeto = v) }

    fun enviar(mensalidadeId: Int, ficheiro: File?, @Suppress("UNUSED_PARAMETER") valor: String) {
        // Without a file, no coroutine starts and no repository call is made; only erro is set.
        if (ficheiro == null) {
            _estado.update { it.copy(erro = "Selecione uma imagem do comprovativo antes de enviar.") }
            return
        }
        viewModelScope.launch {
            _estado.update { it.copy(carregando = true, erro = null) }
            // Read after the loading flag is set, so it holds the last stored metodo, referencia
            // and tipoTrajeto.
            val e = _estado.value
            // A blank referencia such as "  " is sent as null.
            when (val r = repository.enviarComprovativo(
                mensalidadeId,
                ficheiro,
                e.metodo,
                e.referencia.ifBlank { null },
                null,
                e.tipoTrajeto
            )) {
                is Resultado.Sucesso -> _estado.update { it.copy(carregando = false, sucesso = r.dados) }
                // Pendente: o envio fica marcado como pendente local
                is Resultado.Pendente -> _estado.update {
                    // Shown like a success, but pendenteLocal lets the screen tell the two apart.
                    it.copy(carregando = false, sucesso = r.mensagem, pendenteLocal = true)
                }
                is Resultado.Erro -> _estado.update { it.copy(carregando = false, erro = r.mensagem) }
            }
        }
    }

    /**
     * Returns a ComprovativoViewModel for any requested modelClass, hence the unchecked cast.
     */
    class Factory(private val repository: BofilRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ComprovativoViewModel(repository) as T
    }
}
