package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ao.bofil.rotaescolar.data.model.PagamentoColetivoResponse
import java.io.File

// ─── Pagamento coletivo ──────────────────────────────────────────────────
//
// Acessores do estado do ecrã de pagamento coletivo: leem e escrevem os
// valores guardados em MutableState / MutableIntState.

private fun getCarga(carga: MutableState<Carga<PagamentoColetivoResponse>>): Carga<PagamentoColetivoResponse> = carga.value
private fun setCarga(carga: MutableState<Carga<PagamentoColetivoResponse>>, value: Carga<PagamentoColetivoResponse>) { carga.value = value }
/**
 * These accessors read and write snapshot state, so a composable that reads a value through a
 * getter recomposes after a setter assigns a new value.
 */
internal fun getRecarregar(recarregar: MutableIntState): Int = recarregar.intValue
internal fun setRecarregar(recarregar: MutableIntState, value: Int) { recarregar.intValue = value }
internal fun getSelecionadas(selecionadas: MutableState<Set<Int>>): Set<Int> = selecionadas.value
/**
 * The selection is a read-only Set, so changing it means passing a new set here. The same holds
 * for the list of months below.
 */
private fun setSelecionadas(selecionadas: MutableState<Set<Int>>, value: Set<Int>) { selecionadas.value = value }
private fun getFilhoAdiantado(filhoAdiantado: MutableState<Int?>): Int? = filhoAdiantado.value
internal fun setFilhoAdiantado(filhoAdiantado: MutableState<Int?>, value: Int?) { filhoAdiantado.value = value }
internal fun getMesesEscolhidos(mesesEscolhidos: MutableState<List<String>>): List<String> = mesesEscolhidos.value
internal fun setMesesEscolhidos(mesesEscolhidos: MutableState<List<String>>, value: List<String>) { mesesEscolhidos.value = value }
internal fun getMetodo(metodo: MutableState<String>): String = metodo.value
internal fun setMetodo(metodo: MutableState<String>, value: String) { metodo.value = value }
internal fun getReferencia(referencia: MutableState<String>): String = referencia.value
internal fun setReferencia(referencia: MutableState<String>, value: String) { referencia.value = value }
internal fun getFicheiro(ficheiro: MutableState<File?>): File? = ficheiro.value
internal fun setFicheiro(ficheiro: MutableState<File?>, value: File?) { ficheiro.value = value }
internal fun getAGerar(aGerar: MutableState<Boolean>): Boolean = aGerar.value
internal fun setAGerar(aGerar: MutableState<Boolean>, value: Boolean) { aGerar.value = value }
private fun getAEnviar(aEnviar: MutableState<Boolean>): Boolean = aEnviar.value
internal fun setAEnviar(aEnviar: MutableState<Boolean>, value: Boolean) { aEnviar.value = value }
private fun getErro(erro: MutableState<String?>): String? = erro.value
internal fun setErro(erro: MutableState<String?>, value: String?) { erro.value = value }
private fun getAviso(aviso: MutableState<String?>): String? = aviso.value
internal fun setAviso(aviso: MutableState<String?>, value: String?) { aviso.value = value }
private fun getSucesso(sucesso: MutableState<String?>): String? = sucesso.value
internal fun setSucesso(sucesso: MutableState<String?>, value: String?) { sucesso.value = value }

/**
 * Because it calls rememberScrollState, this extension can only run during composition. Each call
 * site keeps its own scroll position across recompositions, starting at zero.
 */
@Composable

/** Adiciona scroll horizontal. */
private fun Modifier.horizontalScroll2(): Modifier =
    this.then(Modifier.horizontalScroll(rememberScrollState()))
