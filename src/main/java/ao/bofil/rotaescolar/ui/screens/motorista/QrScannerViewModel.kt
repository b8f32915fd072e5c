package ao.bofil.rotaescolar.ui.screens.motorista

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ao.bofil.rotaescolar.data.local.ValidacaoOffline
import ao.bofil.rotaescolar.data.model.AlunoValidado
import ao.bofil.rotaescolar.data.model.RegistarEmbarqueRequest
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import ao.bofil.rotaescolar.data.repository.ValidacaoQr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class QrScannerViewModel(
    private val repository: BofilRepository,
) : ViewModel() {

    /**
     * The scanner starts out waiting for the camera to be aimed at a code.
     */
    private val _estado = MutableStateFlow<ScannerEstado>(ScannerEstado.AApontarCamera)
    val estado: StateFlow<ScannerEstado> = _estado

    /**
     * Key for ignoring repeated reads of the same code; reset only by reiniciar.
     */
    private var ultimoCodigoLido: String? = null

    // Ultima validacao feita localmente (sem rede); usada ao confirmar o registo do mesmo aluno.
    private var validadoLocalmente: ValidacaoQr.Local? = null

    // Data/hora (formatada) em que foi gerado o pacote de validacao offline desta rota.
    private val _pacoteGeradoEm = MutableStateFlow<String?>(null)
    val pacoteGeradoEm: StateFlow<String?> = _pacoteGeradoEm

    private fun formatarHora(iso: String?): String? {
        // Null or strings shorter than the "yyyy-MM-ddTHH:mm" prefix are passed through unchanged,
        // since the fixed offsets below need at least 16 characters.
        if (iso == null || iso.length < 16) return iso
        // "2026-07-08T06:05:00.000000Z" -> "06:05 (08/07)"
        val hora = iso.substring(11, 16)
        val dia = iso.substring(8, 10)
        val mes = iso.substring(5, 7)
        return "$hora ($dia/$mes)"
    }

    /**
     * Chamada quando o scanner abre: mostra quando foi gerado o pacote de validacao offline
     * guardado para esta rota e tenta atualiza-lo em segundo plano (intervalo de 10 minutos).
     * Se o pacote for atualizado, mostra a nova data.
     */
    fun iniciar(rotaId: Int) {
        // The stored package time is shown at once, before any refresh finishes.
        _pacoteGeradoEm.value = formatarHora(repository.pacoteOfflineGeradoEm(rotaId))
        viewModelScope.launch {
            // 10 * 60 * 1000 = 600000 ms. The shown time is re-read only when this returns true,
            // meaning the package was refreshed.
            if (repository.atualizarPacoteOffline(rotaId, minIntervaloMs = 10 * 60 * 1000L)) {
                _pacoteGeradoEm.value = formatarHora(repository.pacoteOfflineGeradoEm(rotaId))
            }
        }
    }

    fun onCodigoLido(codigo: String, rotaId: Int) {
        // Ignora leituras repetidas do mesmo codigo enquanto o scanner nao voltar a apontar a camera
        if (codigo == ultimoCodigoLido && _estado.value !is ScannerEstado.AApontarCamera) return
        ultimoCodigoLido = codigo
        // Cleared before the new validation so a later confirmation can never reuse the previous
        // student's local result.
        validadoLocalmente = null

        viewModelScope.launch {
            _estado.update { ScannerEstado.AValidar }

            when (val res = repository.validarQrComFallback(codigo, rotaId)) {
                is ValidacaoQr.Servidor -> {
                    val corpo = res.corpo
                    if (corpo.valido && corpo.aluno != null) {
                        _estado.update {
                            ScannerEstado.Validado(
                                aluno = corpo.aluno,
                                sugestaoTipo = corpo.sugestao_tipo ?: "embarque",
                                situacaoFinanceira = corpo.situacao_financeira,
                                podeEmbarcar = corpo.pode_embarcar,
                                valorEmAtraso = corpo.valor_em_atraso,
                                avisoFinanceiro = corpo.aviso_financeiro,
                                escolaNome = corpo.aluno.escola_nome,
                                turmaTurno = corpo.aluno.turma_turno,
                                destino = corpo.aluno.rota_nome,
                                pontoRecolha = corpo.aluno.ponto_recolha_nome,
                                pontoDiferente = corpo.ponto_recolha_diferente == true,
                                tipoViagemRotulo = corpo.tipo_viagem_rotulo ?: corpo.tipo_trajeto_rotulo,
                                tipoTrajetoRotulo = corpo.tipo_trajeto_rotulo,
                                cobreEmbarque = corpo.cobre_embarque ?: true,
                                cobreDesembarque = corpo.cobre_desembarque ?: true,
                                situacaoRotulo = corpo.situacao_financeira_rotulo,
                                situacaoCor = corpo.situacao_financeira_cor,
                            )
                        }
                    } else {
                        _estado.update { ScannerEstado.Invalido(corpo.mensagem ?: "QR Code inválido.") }
                    }
                }

                is ValidacaoQr.Local -> {
                    // Reconhecido localmente: guarda a validacao para a confirmacao do registo.
                    validadoLocalmente = res
                    val a = res.aluno
                    val (rotulo, cor) = ValidacaoOffline.rotuloSituacao(res.situacao.estado)
                    _estado.update {
                        ScannerEstado.Validado(
                            aluno = AlunoValidado(
                                id = a.id, nome = a.nome, foto_aluno_path = null,
                                condicao_especial = a.condicao_especial, rota_id = a.rota_id,
                                escola_nome = a.escola_nome, turma_turno = a.turma_turno,
                                turno = a.turno, rota_nome = a.rota_nome,
                                ponto_recolha_nome = a.ponto_recolha_nome,
                            ),
                            sugestaoTipo = if (res.jaEmbarcouHoje) "desembarque" else "embarque",
                            situacaoFinanceira = res.situacao.estado,
                            podeEmbarcar = res.situacao.podeEmbarcar,
                            valorEmAtraso = res.situacao.valorEmAtraso,
                            avisoFinanceiro = res.situacao.aviso,
                            offline = true,
                            dadosDe = res.pacoteGeradoEm,
                            dadosDeOutroDia = res.pacoteDeOutroDia,
                            escolaNome = a.escola_nome,
                            turmaTurno = a.turma_turno,
                            destino = a.rota_nome,
                            pontoRecolha = a.ponto_recolha_nome,
                            tipoViagemRotulo = ValidacaoOffline.rotuloTrajeto(a.tipo_viagem ?: res.situacao.tipoTrajeto),
                            tipoTrajetoRotulo = ValidacaoOffline.rotuloTrajeto(res.situacao.tipoTrajeto),
                            cobreEmbarque = ValidacaoOffline.trajetoCoberto(res.situacao.tipoTrajeto, "embarque"),
                            cobreDesembarque = ValidacaoOffline.trajetoCoberto(res.situacao.tipoTrajeto, "desembarque"),
                            situacaoRotulo = rotulo,
                            situacaoCor = cor,
                        )
                    }
                }

                is ValidacaoQr.NaoEncontradoOffline -> _estado.update {
                    ScannerEstado.Invalido("Sem sinal: este passe não consta na lista offline desta rota (dados de ${res.pacoteGeradoEm}). Pode ser de outra rota, ou um passe novo/reemitido. Use \"Escolher aluno da lista\" ou tente com sinal.")
                }

                // Sem pacote offline desta rota: abre a escolha manual (lista da rota).
                ValidacaoQr.SemDadosOffline -> abrirEscolhaManual(rotaId)

                is ValidacaoQr.Erro -> _estado.update { ScannerEstado.Invalido(res.mensagem) }
            }
        }
    }

    /** Motorista sem internet (ou QR que nao leu): abre a lista da rota para escolher o aluno. */
    fun abrirEscolhaManual(rotaId: Int) {
        // Manual choice discards any local validation, so its confirmation is never just stored
        // locally as validated offline.
        validadoLocalmente = null
        // Mostra a escolha manual imediatamente; a lista chega a seguir, ou fica vazia se nao
        // for possivel obte-la.
        _estado.update { ScannerEstado.SemInternet(emptyList(), carregandoLista = true) }
        viewModelScope.launch {
            val lista = when (val res = repository.manifesto(rotaId)) {
                is Resultado.Sucesso -> res.dados
                else -> emptyList()
            }
            // The carregandoLista flag goes from true to false once the lookup ends; any result other than
            // success leaves an empty list.
            _estado.update { ScannerEstado.SemInternet(lista, carregandoLista = false) }
        }
    }

    fun confirmar(
        alunoId: Int, rotaId: Int, tipo: String, nomeAluno: String,
        lat: Double?, lng: Double?,
        forcarMesmoEmAtraso: Boolean = false, motivoForcar: String? = null,
        forcarForaDoDireito: Boolean = false,
    ) {
        viewModelScope.launch {
            // So aproveita a validacao local se for do mesmo aluno
            val local = validadoLocalmente?.takeIf { it.aluno.id == alunoId }

            val request = RegistarEmbarqueRequest(
                aluno_id = alunoId,
                rota_id = rotaId,
                tipo = tipo,
                latitude = lat,
                longitude = lng,
                forcar_mesmo_em_atraso = forcarMesmoEmAtraso,
                motivo_forcar = motivoForcar,
                forcar_mesmo_fora_do_direito = forcarForaDoDireito,
            )
            // The action is only stored locally, with the package time, when a local validation
            // exists for this same student; otherwise pacoteGeradoEm is null.
            when (val resultado = repository.registarEmbarque(request, nomeAluno, soGuardarLocalmente = local != null, pacoteGeradoEm = local?.pacoteGeradoEm)) {
                is Resultado.Sucesso -> {
                    // Servidor recusou o registo: mostra o motivo em vez de o dar como confirmado.
                    if (resultado.dados.resultado == "negado") {
                        _estado.update {
                            ScannerEstado.Negado(
                                nomeAluno = nomeAluno,
                                motivo = resultado.dados.motivo_negado ?: "Acesso negado.",
                            )
                        }
                    } else {
                        _estado.update { ScannerEstado.Confirmado(tipo, nomeAluno, resultado.dados.aviso) }
                    }
                }
                is Resultado.Pendente -> _estado.update { ScannerEstado.Confirmado(tipo, nomeAluno, resultado.mensagem, pendenteLocal = true) }
                is Resultado.Erro -> _estado.update { ScannerEstado.Invalido(resultado.mensagem) }
            }
        }
    }

    /** Confirmacao manual (sem localizacao) — via lista da rota quando nao ha QR. */
    fun confirmarManual(alunoId: Int, rotaId: Int, tipo: String, nomeAluno: String) {
        // Manual confirmation sends no location and none of the forcing flags.
        confirmar(alunoId, rotaId, tipo, nomeAluno, null, null)
    }

    fun reiniciar() {
        // Clearing the last code lets the same pass be read again straight away.
        ultimoCodigoLido = null
        validadoLocalmente = null
        _estado.update { ScannerEstado.AApontarCamera }
    }

    class Factory(private val repository: BofilRepository) : ViewModelProvider.Factory {
        /**
         * This factory always builds a QrScannerViewModel, whatever class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = QrScannerViewModel(repository) as T
    }
}
