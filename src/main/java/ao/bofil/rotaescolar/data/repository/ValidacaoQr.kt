package ao.bofil.rotaescolar.data.repository

import ao.bofil.rotaescolar.data.local.SituacaoFinanceiraOffline
import ao.bofil.rotaescolar.data.model.AlunoOffline
import ao.bofil.rotaescolar.data.model.ValidarQrResponse

/**
 * Resultado da validação de um QR:
 *
 *  - [Servidor]                 — resposta do servidor.
 *  - [Local]                    — validação local com o pacote de dados offline.
 *  - [NaoEncontradoOffline]     — o aluno não consta no pacote local.
 *  - [SemDadosOffline]          — não há pacote de alunos offline.
 *  - [Erro]                     — falha, com a mensagem a mostrar.
 */
sealed class ValidacaoQr {
    data class Servidor(val corpo: ValidarQrResponse) : ValidacaoQr()
    /**
     * pacoteGeradoEm is carried as a raw string. pacoteDeOutroDia is supplied by whoever builds
     * this, not derived here.
     */
    data class Local(
        val aluno: AlunoOffline,
        val situacao: SituacaoFinanceiraOffline,
        val jaEmbarcouHoje: Boolean,
        val pacoteGeradoEm: String,
        val pacoteDeOutroDia: Boolean,
    ) : ValidacaoQr()
    /**
     * Unlike SemDadosOffline, a package exists here, so its generation time is carried.
     */
    data class NaoEncontradoOffline(val pacoteGeradoEm: String) : ValidacaoQr()
    /**
     * An object, since it holds no data.
     */
    object SemDadosOffline : ValidacaoQr()
    data class Erro(val mensagem: String) : ValidacaoQr()
}
