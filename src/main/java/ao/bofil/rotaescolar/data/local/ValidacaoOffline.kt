package ao.bofil.rotaescolar.data.local

import ao.bofil.rotaescolar.data.model.AlunoOffline
import ao.bofil.rotaescolar.data.model.MensalidadeOffline
import java.security.MessageDigest
import java.time.LocalDate

/**
 * Validação de identidade do Motorista offline (sem rede).
 *
 * O QR trará o TOKEN.
 * A validação compara o hash SHA-256 deste token com `token_hashes` do aluno.
 */
object ValidacaoOffline {

    const val DIA_INICIO_CICLO_PADRAO = 5

    const val IDA = "ida"
    const val VOLTA = "volta"
    const val IDA_VOLTA = "ida_volta"

    /** SHA-256 em hex minúsculo. */
    fun sha256(texto: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(texto.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** Extrai o token de um conteúdo de QR (a carteirinha pode trazê-lo dentro de uma URL). */
    fun normalizarToken(textoLido: String): String {
        val texto = textoLido.trim()
        if (texto.isEmpty()) return ""
        // For example, "a/b/TOKEN/?x=1" gives "TOKEN". A code with no '/' is returned as read.
        return texto
            .substringBefore('?')
            .substringBefore('#')
            .trimEnd('/')
            .substringAfterLast('/')
            .trim()
    }

    /** Localiza o aluno cujo token bate com o código lido, pela lista offline. */
    fun encontrarAluno(codigoLido: String, alunos: List<AlunoOffline>): AlunoOffline? {
        val token = normalizarToken(codigoLido)
        if (token.isEmpty()) return null
        val hash = sha256(token)
        // A null hash list never matches. Case is ignored because sha256 yields lowercase hex.
        return alunos.firstOrNull { aluno ->
            (aluno.token_hashes ?: emptyList()).any { it.equals(hash, ignoreCase = true) }
        }
    }

    /* ---------------- Tipo de trajeto --------------------------------- */

    fun rotuloTrajeto(tipo: String?): String = when (tipo) {
        IDA -> "Só Ida"
        VOLTA -> "Só Volta"
        else -> "Ida e Volta"
    }

    /**
     * O aluno tem direito ao trajeto da operação?
     * tipoEmbarque comum no Motorista: 'embarque' (ida) | 'desembarque' (regresso).
     */
    fun trajetoCoberto(tipoTrajetoMensalidade: String?, tipoEmbarque: String): Boolean {
        // A null or empty route type means both directions are covered.
        if (tipoTrajetoMensalidade.isNullOrEmpty() || tipoTrajetoMensalidade == IDA_VOLTA) return true
        // Any value other than "desembarque" is treated as the outbound trip.
        val pedido = if (tipoEmbarque == "desembarque") VOLTA else IDA
        return tipoTrajetoMensalidade == pedido
    }

    fun mensagemViolacaoTrajeto(tipoTrajetoMensalidade: String?, tipoEmbarque: String): String {
        val pedido = if (tipoEmbarque == "desembarque") VOLTA else IDA
        return "Mensalidade cobre apenas \"${rotuloTrajeto(tipoTrajetoMensalidade)}\" — "
            .plus("sem direito a ").plus(rotuloTrajeto(pedido)).plus(".")
    }

    /* ---------------- Ciclo mensal e situação financeira -------------- */

    /** Mês de referência ativo ("YYYY-MM") pelo ciclo de cobrança. */
    fun cicloAtual(
        hoje: LocalDate,
        diaInicio: Int = DIA_INICIO_CICLO_PADRAO,
    ): String {
        // The cycle starts on diaInicio. With start day 5, day 3 still belongs to the previous
        // month's cycle and day 5 opens the current one.
        val inicio = if (hoje.dayOfMonth >= diaInicio) hoje else hoje.minusMonths(1)
        return inicio.toString().substring(0, 7)
    }

    /**
     * Estado real do aluno derivado localmente:
     *  - Pago do ciclo vigente                       → em_dia
     *  - Em atraso (ou reencaminhado em confirmação) → atrasado / em_confirmacao
     *  - Só referências antigas                      → periodo_expirado
     *  - Nunca pagou                                 → sem_mensalidade
     * Fora de em_dia, o aluno prorrogado continua a poder ser transportado.
     *
     * Pendente passa a atrasada se a referência for até ao ciclo vigente OU o vencimento já passou.
     */
    fun situacaoFinanceira(
        aluno: AlunoOffline,
        hoje: LocalDate,
        diaInicioCiclo: Int = DIA_INICIO_CICLO_PADRAO,
    ): SituacaoFinanceiraOffline {
        val hojeStr = hoje.toString()
        val ciclo = cicloAtual(hoje, diaInicioCiclo)
        // Dates are ISO strings, so plain string comparison follows calendar order. The extension
        // counts through its last day inclusive, and a blank or null value means no extension.
        val prorrogado = aluno.prorrogado_ate?.let { it.isNotBlank() && it >= hojeStr } ?: false

        // A pending fee counts as late once its reference month is on or before the active cycle,
        // or its due date has passed. This is derived locally and only in this copy.
        val ms = (aluno.mensalidades ?: emptyList()).map { m ->
            if (m.estado == "pendente" &&
                (m.referencia_periodo <= ciclo || m.data_vencimento < hojeStr)
            ) m.copy(estado = "atrasado") else m
        }

        // A paid fee for the active cycle or any later month puts the student up to date and
        // always allows transport.
        val doCiclo = ms.filter { it.estado == "pago" && it.referencia_periodo >= ciclo }
            .maxByOrNull { it.referencia_periodo }
        if (doCiclo != null) {
            return wrap("em_dia", true, doCiclo)
        }

        // Among overdue fees, the one with the earliest due date decides the state. If it is
        // awaiting confirmation, it is reported as em_confirmacao rather than atrasado.
        val aAtrasar = ms.filter { m ->
            m.estado == "atrasado" || ((m.estado == "pendente" || m.estado == "em_confirmacao") && m.data_vencimento < hojeStr)
        }.minByOrNull { it.data_vencimento }

        val emConfirmacao = if (aAtrasar?.estado == "em_confirmacao") aAtrasar
            else ms.filter { it.estado == "em_confirmacao" }.minByOrNull { it.data_vencimento }

        val ultimaPaga = ms.filter { it.estado == "pago" }.maxByOrNull { it.referencia_periodo }

        val resultado = when {
            aAtrasar != null -> Pair(
                if (aAtrasar.estado == "em_confirmacao") "em_confirmacao" else "atrasado",
                aAtrasar,
            )
            emConfirmacao != null -> Pair("em_confirmacao", emConfirmacao)
            ultimaPaga != null -> Pair("periodo_expirado", ultimaPaga)
            else -> Pair("sem_mensalidade", null)
        }

        // Outside em_dia, transport is allowed only while the extension lasts.
        return wrap(resultado.first, prorrogado, resultado.second)
    }

    private fun wrap(estado: String, pode: Boolean, m: MensalidadeOffline?): SituacaoFinanceiraOffline {
        // A fee without a route type, or no fee at all, covers both directions.
        val tipo = m?.tipo_trajeto?.takeIf { it.isNotBlank() } ?: IDA_VOLTA
        return SituacaoFinanceiraOffline(
            estado,
            pode,
            tipo,
            if (estado == "em_dia" || estado == "periodo_expirado" || m == null) null else m.valor,
            if (!pode) aviso(estado, m) else null,
        )
    }

    fun rotuloSituacao(estado: String): Pair<String, String> = when (estado) {
        "em_dia" -> "Mensalidade em dia" to "success"
        "atrasado" -> "Mensalidade em atraso" to "danger"
        "pendente" -> "Pagamento pendente" to "warning"
        "em_confirmacao" -> "Pagamento por confirmar" to "danger"
        "periodo_expirado" -> "Período pago terminou" to "danger"
        "sem_mensalidade" -> "Sem mensalidade paga" to "danger"
        else -> estado.replaceFirstChar { it.uppercase() } to "secondary"
    }

    private fun aviso(estado: String, m: MensalidadeOffline?): String {
        val ref = m?.referencia_periodo?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
        return when (estado) {
            "periodo_expirado" -> "ATENÇÃO: a última mensalidade paga$ref já terminou; a do mês atual não está paga."
            "em_confirmacao" -> "ATENÇÃO: pagamento$ref submetido, a aguardar confirmação da administração."
            "sem_mensalidade" -> "ATENÇÃO: o aluno não tem nenhuma mensalidade paga."
            else -> "ATENÇÃO: mensalidade em atraso$ref."
        }
    }
}
