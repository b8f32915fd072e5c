/*
 * Sends an advance payment for the selected months through the repository, reading the form states
 * and writing the outcome back into them. aEnviar marks the request as in flight while it runs. On
 * success sucesso is filled and on failure erro is filled, while a pending result leaves both as
 * they were.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.runtime.MutableState

import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado

import java.io.File

private suspend fun PagarAdiantadoEnvio(
    repository: BofilRepository,
    alunoId: Int,
    aEnviar: MutableState<Boolean>,
    erro: MutableState<String?>,
    selecionados: MutableState<List<String>>,
    ficheiro: MutableState<File?>,
    metodo: MutableState<String>,
    referencia: MutableState<String>,
    sucesso: MutableState<String?>,
) {
    // Clearing erro first keeps a stale message from an earlier attempt from showing during this
    // one.
    aEnviar.value = true
    erro.value = null
    val r = repository.pagarAdiantado(
        alunoId = alunoId,
        meses = selecionados.value,
        // The caller checks that a file was chosen before sending.
        ficheiro = ficheiro.value!!,
        metodo = metodo.value,
        // A blank reference is sent as null
        referencia = referencia.value.takeIf { it.isNotBlank() },
    )
    // aEnviar is reset only after the result has been written, so the form stays in its sending
    // state until sucesso or erro is updated.
    when (r) {
        is Resultado.Sucesso -> sucesso.value = r.dados
        is Resultado.Erro -> erro.value = r.mensagem
        is Resultado.Pendente -> Unit
    }
    aEnviar.value = false
}
