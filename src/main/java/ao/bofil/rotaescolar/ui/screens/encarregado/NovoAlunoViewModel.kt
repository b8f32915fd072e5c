/*
 * Holds the form state for registering a new student and sends it to the repository. On creation
 * it loads the school and neighbourhood lists once. Each on...Change handler copies one field into
 * the state flow that the UI reads through estado. submeter checks the name, builds a request with
 * blank fields turned into null, and maps each of the three result kinds back into the state.
 * Factory lets a ViewModelProvider build it with a given repository.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ao.bofil.rotaescolar.data.model.Bairro
import ao.bofil.rotaescolar.data.model.Escola
import ao.bofil.rotaescolar.data.model.RegistarAlunoRequest
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NovoAlunoViewModel(private val repository: BofilRepository) : ViewModel() {

    /**
     * Only this view model writes the mutable flow; callers get it through the read-only estado.
     */
    private val _estado = MutableStateFlow(NovoAlunoEstado())
    val estado: StateFlow<NovoAlunoEstado> = _estado

    init {
        carregarListas()
    }

    private fun carregarListas() {
        viewModelScope.launch {
            // The two calls run one after the other in the same coroutine, so bairros waits for
            // escolas to finish.
            val escolas = repository.escolas()
            val bairros = repository.bairros()
            // carregandoListas turns false whatever the results, and a failed load sets no erro.
            _estado.update {
                it.copy(
                    escolas = (escolas as? Resultado.Sucesso)?.dados ?: emptyList(),
                    bairros = (bairros as? Resultado.Sucesso)?.dados ?: emptyList(),
                    carregandoListas = false
                )
            }
        }
    }

    /**
     * update applies copy atomically, so a handler firing while the list load is running does not
     * drop either change.
     */
    fun onNomeChange(v: String) = _estado.update { it.copy(nome = v) }
    fun onDataNascimentoChange(v: String) = _estado.update { it.copy(dataNascimento = v) }
    fun onNumeroDocumentoChange(v: String) = _estado.update { it.copy(numeroDocumento = v) }
    fun onMoradaChange(v: String) = _estado.update { it.copy(morada = v) }
    fun onTurmaTurnoChange(v: String) = _estado.update { it.copy(turmaTurno = v) }
    fun onCondicaoEspecialChange(v: String) = _estado.update { it.copy(condicaoEspecial = v) }
    fun onParentescoChange(v: String) = _estado.update { it.copy(parentesco = v) }
    fun onEscolaChange(e: Escola?) = _estado.update { it.copy(escolaSelecionada = e) }
    fun onBairroChange(b: Bairro?) = _estado.update { it.copy(bairroSelecionado = b) }

    fun submeter() {
        // The snapshot is taken before launch, so edits made after submeter is called are not in
        // the request.
        val e = _estado.value
        // A name such as "   " is blank, so erro is set and no request is sent, while carregando
        // stays unchanged.
        if (e.nome.isBlank()) {
            _estado.update { it.copy(erro = "O nome do aluno é obrigatório.") }
            return
        }
        viewModelScope.launch {
            _estado.update { it.copy(carregando = true, erro = null) }
            val req = RegistarAlunoRequest(
                nome = e.nome,
                data_nascimento = e.dataNascimento.ifBlank { null },
                numero_documento = e.numeroDocumento.ifBlank { null },
                morada = e.morada.ifBlank { null },
                bairro_id = e.bairroSelecionado?.id,
                escola_id = e.escolaSelecionada?.id,
                turma_turno = e.turmaTurno.ifBlank { null },
                condicao_especial = e.condicaoEspecial.ifBlank { null },
                parentesco = e.parentesco.ifBlank { null },
            )
            // A Pendente result sets pendenteLocal and shows the repository's message rather than an
            // error. erro was cleared just before the call, so only an Erro result leaves one set.
            when (val r = repository.registarAluno(req)) {
                is Resultado.Sucesso -> _estado.update { it.copy(carregando = false, mensagemSucesso = r.dados) }
                is Resultado.Pendente -> _estado.update { it.copy(carregando = false, pendenteLocal = true, mensagemSucesso = r.mensagem) }
                is Resultado.Erro -> _estado.update { it.copy(carregando = false, erro = r.mensagem) }
            }
        }
    }

    /**
     * create ignores modelClass and always builds NovoAlunoViewModel, so the unchecked cast holds
     * only when that class is requested.
     */
    class Factory(private val repository: BofilRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = NovoAlunoViewModel(repository) as T
    }
}
