/*
 * Holds the form state for registering a new student: the text inputs, the school and
 * neighbourhood options with the chosen ones, and flags for loading, error, success and a locally
 * saved pending record.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import ao.bofil.rotaescolar.data.model.Bairro
import ao.bofil.rotaescolar.data.model.Escola

/**
 * A default instance starts with both lists marked as loading, nothing selected, and "Encarregado"
 * as the relationship value.
 */
data class NovoAlunoEstado(
    val nome: String = "",
    val dataNascimento: String = "",
    val numeroDocumento: String = "",
    val morada: String = "",
    val turmaTurno: String = "",
    val condicaoEspecial: String = "",
    val parentesco: String = "Encarregado",
    val escolas: List<Escola> = emptyList(),
    val bairros: List<Bairro> = emptyList(),
    val escolaSelecionada: Escola? = null,
    val bairroSelecionado: Bairro? = null,
    val carregandoListas: Boolean = true,
    val carregando: Boolean = false,
    val erro: String? = null,
    val mensagemSucesso: String? = null,
    // true quando o aluno ficou guardado localmente, pendente de envio.
    val pendenteLocal: Boolean = false
)
