/*
 * Models the scanner screen's states as a closed set of cases, some carrying no data and others
 * carrying the values shown. Because the class is sealed, a when over these states can cover every
 * case without an else branch.
 */
package ao.bofil.rotaescolar.ui.screens.motorista

import ao.bofil.rotaescolar.data.model.AlunoManifesto
import ao.bofil.rotaescolar.data.model.AlunoValidado

sealed class ScannerEstado {
    /**
     * Data-free states are singletons, so they hold nothing from one scan to the next.
     */
    object AApontarCamera : ScannerEstado()
    object AValidar : ScannerEstado()
    /**
     * Pairs the AlunoManifesto list with a flag telling whether that list is still loading.
     */
    data class SemInternet(val alunos: List<AlunoManifesto>, val carregandoLista: Boolean) : ScannerEstado()
    /**
     * Only the first five fields are required; omitted ones become null or false, except
     * cobreEmbarque and cobreDesembarque, which default to true.
     */
    data class Validado(
        val aluno: AlunoValidado,
        val sugestaoTipo: String,
        val situacaoFinanceira: String?,
        val podeEmbarcar: Boolean,
        val valorEmAtraso: String?,
        val avisoFinanceiro: String? = null,
        val offline: Boolean = false,
        val dadosDe: String? = null,
        val dadosDeOutroDia: Boolean = false,
        val escolaNome: String? = null,
        val turmaTurno: String? = null,
        val destino: String? = null,
        val pontoRecolha: String? = null,
        val pontoDiferente: Boolean = false,
        val tipoViagemRotulo: String? = null,
        val tipoTrajetoRotulo: String? = null,
        val cobreEmbarque: Boolean = true,
        val cobreDesembarque: Boolean = true,
        val situacaoRotulo: String? = null,
        val situacaoCor: String? = null
    ) : ScannerEstado()
    /**
     * pendenteLocal stays false unless the caller sets it.
     */
    data class Confirmado(
        val tipo: String,
        val nomeAluno: String,
        val aviso: String? = null,
        val pendenteLocal: Boolean = false
    ) : ScannerEstado()
    data class Negado(val nomeAluno: String, val motivo: String) : ScannerEstado()
    data class Invalido(val mensagem: String) : ScannerEstado()
}
