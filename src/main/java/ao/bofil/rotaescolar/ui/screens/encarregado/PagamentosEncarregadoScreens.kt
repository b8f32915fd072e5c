/*
 * Builds a guardian's payment screens: a per-student list with one pay button each, a per-student
 * situation view of fees and history, a collective payment for several children's fees with one
 * proof file, and an advance payment for chosen months. Each screen keeps a Carga state that
 * starts as Carregando, fills it once from the repository in a LaunchedEffect, and then shows a
 * spinner, a message or the content. Sending checks for a proof file, raises a sending flag, calls
 * the repository in a coroutine, lowers the flag and then shows either a success screen or an
 * error strip. Months and fees must be picked in sequence: SeletorDeMesesPagaveis allows only a
 * run of payable months starting from the first, and the collective screen trims each child's
 * selection to such a run. The collective and advance screens pass MutableState objects to
 * PagamentoColetivoContent and AdiantadoConteudo so that those can write values the screens then
 * read.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ao.bofil.rotaescolar.data.model.AcessoPagamento
import ao.bofil.rotaescolar.data.model.AlunoAreaPagamento
import ao.bofil.rotaescolar.data.model.AreaPagamentosResponse
import ao.bofil.rotaescolar.data.model.InfoAdiantadoResponse
import ao.bofil.rotaescolar.data.model.MesPagavel
import ao.bofil.rotaescolar.data.model.PagamentoColetivoResponse
import ao.bofil.rotaescolar.data.model.SituacaoAluno
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import ao.bofil.rotaescolar.ui.screens.comum.BotaoPrimario
import ao.bofil.rotaescolar.ui.screens.comum.CarregandoTelaCompleta
import ao.bofil.rotaescolar.ui.screens.comum.CartaoDadosBancarios
import ao.bofil.rotaescolar.ui.screens.comum.EstadoBadge
import ao.bofil.rotaescolar.ui.screens.comum.FaixaErro
import ao.bofil.rotaescolar.ui.screens.comum.FaixaSucesso
import ao.bofil.rotaescolar.ui.screens.comum.SeletorComprovativo
import ao.bofil.rotaescolar.ui.screens.comum.SeletorMetodoPagamento
import ao.bofil.rotaescolar.ui.screens.comum.formatarData
import ao.bofil.rotaescolar.ui.screens.comum.formatarKz
import ao.bofil.rotaescolar.ui.theme.AmberWarn
import ao.bofil.rotaescolar.ui.theme.BofilRed
import ao.bofil.rotaescolar.ui.theme.GreenTrust
import ao.bofil.rotaescolar.ui.theme.Ink
import ao.bofil.rotaescolar.ui.theme.PaperDim
import ao.bofil.rotaescolar.ui.theme.Steel

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * rotuloMes indexes this list with month minus one, so the order must stay January to December:
 * month 3 reads index 2, "Março".
 */
private val MESES_PT = listOf(
    "Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
    "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro",
)

/**
 * Unknown state codes come back unchanged, so a code with no entry here shows as raw text and does
 * not throw.
 */
private fun rotuloEstadoMensalidade(estado: String): String = when (estado) {
    "pago" -> "Pago"
    "em_confirmacao" -> "Em confirmação"
    "pendente" -> "Por pagar"
    "atrasado" -> "Em atraso"
    "cancelado" -> "Cancelado"
    else -> estado
}

/**
 * Shows a green line with the paid-access end date, or an amber warning. A missing day count shows
 * as 0. "dia" is used only when the count is exactly 1, and the months-paid suffix appears only
 * above 1 month: dias_restantes 1 with meses_pagos_adiante 3 gives "... (1 dia) · 3 meses pagos".
 */
@Composable
internal fun TextoAcesso(acesso: AcessoPagamento?) {
    // With no access data nothing is drawn, not even the warning, so the caller's spacers stay but
    // no text appears between them.
    if (acesso == null) return
    // Both the flag and a limit date are needed; tem_acesso true with a null data_limite falls
    // through to the amber "no active period" text.
    if (acesso.tem_acesso && acesso.data_limite != null) {
        val dias = acesso.dias_restantes ?: 0
        Text(
            "Acesso pago até ${formatarData(acesso.data_limite)} ($dias ${if (dias == 1) "dia" else "dias"})" +
                if (acesso.meses_pagos_adiante > 1) " · ${acesso.meses_pagos_adiante} meses pagos" else "",
            style = MaterialTheme.typography.bodySmall,
            color = GreenTrust,
            fontWeight = FontWeight.SemiBold,
        )
    } else {
        Text(
            "Sem período de acesso pago ativo.",
            style = MaterialTheme.typography.bodySmall,
            color = AmberWarn,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Every screen here uses this for both load failures and empty lists: gray text centred in the
 * whole available area.
 */
@Composable
private fun EcraMensagem(mensagem: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(mensagem, color = Color.Gray)
    }
}

// ═══════════════════════════════ Lista + calendário ═════════════════════════

/** Carrega a área de pagamentos uma vez e mostra o carregamento, o erro, o vazio ou a lista de alunos. */
@Composable
fun AreaPagamentosScreen(
    repository: BofilRepository,
    aoVoltar: () -> Unit,
    aoPagarMensalidade: (Int, String) -> Unit,
    aoPagarAdiantado: (Int) -> Unit,
    aoAbrirColetivo: () -> Unit
) {
    // Because remember has no keys, the state lives as long as this composition; leaving and
    // re-entering the screen starts again from Carregando.
    var carga by remember { mutableStateOf<Carga<AreaPagamentosResponse>>(Carga.Carregando) }
    // With the Unit key the request runs once per entry into composition, and this screen offers
    // no retry after a failure.
    LaunchedEffect(Unit) {
        carga = when (val r = repository.areaPagamentos()) {
            is Resultado.Sucesso -> Carga.Ok(r.dados)
            is Resultado.Erro -> Carga.Falha(r.mensagem)
            // Um pagamento pendente também é mostrado como mensagem.
            is Resultado.Pendente -> Carga.Falha(r.mensagem)
        }
    }
    Scaffold(
        topBar = { TopAppBar(title = {},
            navigationIcon = { IconButton(onClick = aoVoltar) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }) }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(PaperDim)) {
            // Copying the delegated value into c lets the when branches smart-cast to Ok or Falha,
            // which a read through the delegate would not allow.
            when (val c = carga) {
                is Carga.Carregando -> CarregandoTelaCompleta()
                is Carga.Falha -> EcraMensagem(c.mensagem)
                is Carga.Ok -> {
                    // An empty list from a successful load gets its own message, so it is not
                    // confused with a failure.
                    if (c.dados.alunos.isEmpty()) {
                        EcraMensagem("Ainda não tem nenhum filho inscrito.")
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // AlunosItems is an extension on LazyListScope, so it adds its items
                            // straight into this column and needs no nested list.
                            AlunosItems(c.dados.alunos, aoPagarMensalidade, aoPagarAdiantado, aoAbrirColetivo)
                        }
                    }
                }
            }
        }
    }
}

// Draws the payment card for one student.
@Composable
private fun CartaoAreaPagamento(
    aluno: AlunoAreaPagamento,
    aoPagarMensalidade: (mensalidadeId: Int, valor: String) -> Unit,
    aoPagarAdiantado: (alunoId: Int) -> Unit,
) {
    // The pending fee decides both the summary text and what the button does, so the two always
    // agree for one card.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        tonalElevation = 1.dp,
    ) {
        Column(Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(aluno.nome, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // The school name is optional; without it the name column holds only the
                    // student's name.
                    aluno.escola_nome?.let {
                        Text(it, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                    }
                }
                EstadoBadge(aluno.estado)
            }
            Spacer(Modifier.height(8.dp))
            TextoAcesso(aluno.acesso)
            // The pending fee is read once into pend so the text branch and the button lambda
            // below see the same value in one composition.
            val pend = aluno.mensalidade_pendente
            Spacer(Modifier.height(10.dp))
            if (pend != null) {
                // Falls back to the raw value when it is not a number
                val valorFormatado = pend.valor.toDoubleOrNull()?.let { formatarKz(it) } ?: pend.valor
                // The period reference is shown as the server sends it, not passed through
                // rotuloMes as the collective table does.
                Text("Por pagar: ${pend.referencia_periodo} · Kz $valorFormatado", fontWeight = FontWeight.SemiBold)
                // Only the "atrasado" state turns the due date red; any other state, including
                // "pendente", stays gray.
                Text(
                    "Vence em ${formatarData(pend.data_vencimento)}",
                    color = if (pend.estado == "atrasado") BofilRed else Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text("Está tudo em dia. Pode pagar meses adiantados.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(14.dp))
            // Keyed on pend, both callbacks and aluno, so the lambda is rebuilt whenever any of
            // them changes; without those keys a stale fee id could be sent after the data
            // changes.
            val fazerPagamento = remember(pend, aoPagarMensalidade, aoPagarAdiantado, aluno) {
                {
                    // With a pending fee the button pays that fee, passing its id and the raw
                    // valor string, not the formatted one; otherwise it opens the advance payment
                    // for the student's id.
                    if (pend != null) {
                        aoPagarMensalidade(pend.id, pend.valor)
                    } else {
                        aoPagarAdiantado(aluno.id)
                    }
                }
            }
            BotaoPrimario("Fazer Pagamento", onClick = fazerPagamento)
        }
    }
}

/** Os cartões de pagamento dos alunos, com o atalho do pagamento coletivo quando há mais de um. */
private fun LazyListScope.AlunosItems(
    alunos: List<AlunoAreaPagamento>,
    aoPagarMensalidade: (mensalidadeId: Int, valor: String) -> Unit,
    aoPagarAdiantado: (alunoId: Int) -> Unit,
    aoAbrirColetivo: () -> Unit,
) {
    // The collective shortcut appears only with two or more students: two students give three list
    // items, the button plus two cards, while one student gives just the card.
    if (alunos.size > 1) {
        item {
            OutlinedButton(onClick = aoAbrirColetivo, modifier = Modifier.fillMaxWidth()) {
                Text("Pagamento coletivo")
            }
        }
    }
    // Items have no key, so the list tracks cards by position.
    items(alunos) { aluno ->
        CartaoAreaPagamento(aluno, aoPagarMensalidade, aoPagarAdiantado)
    }
}

/**
 * Loads every student's fee situation with the same Carga pattern as the area screen. Unlike
 * AreaPagamentosScreen, the collective button here depends only on whether the caller passes a
 * callback, not on how many students there are. The colour legend is always the last item.
 */
@Composable
fun SituacaoPagamentosScreen(
    repository: BofilRepository,
    aoVoltar: () -> Unit,
    aoEnviarComprovativo: (Int, String) -> Unit,
    aoAbrirColetivo: (() -> Unit)? = null,
) {
    var carga by remember {
        mutableStateOf<Carga<List<SituacaoAluno>>>(Carga.Carregando)
    }
    LaunchedEffect(Unit) {
        // Both Erro and Pendente become a Falha and show their message on the whole screen.
        carga = when (val r = repository.situacaoPagamentos()) {
            is Resultado.Sucesso -> Carga.Ok(r.dados)
            is Resultado.Erro -> Carga.Falha(r.mensagem)
            is Resultado.Pendente -> Carga.Falha(r.mensagem)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = aoVoltar) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Voltar")
                    }
                },
            )
        },
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .background(PaperDim),
        ) {
            when (val c = carga) {
                is Carga.Carregando -> CarregandoTelaCompleta()
                is Carga.Falha -> EcraMensagem(c.mensagem)
                is Carga.Ok -> if (c.dados.isEmpty()) {
                    EcraMensagem("Ainda não tem nenhum filho inscrito.")
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // With a null callback the button item is skipped completely, not drawn
                        // disabled.
                        if (aoAbrirColetivo != null) {
                            item {
                                OutlinedButton(
                                    onClick = aoAbrirColetivo,
                                    modifier = Modifier.fillMaxWidth(),
                                ) {
                                    Text("Pagamento coletivo")
                                }
                            }
                        }
                        // Each card gets the upload callback, which it calls with the fee id and
                        // the raw value string.
                        items(c.dados) { aluno ->
                            CartaoSituacao(aluno, aoEnviarComprovativo)
                        }
                        // The legend is added after the cards, so it is only reached by scrolling
                        // to the end of the list.
                        item { LegendaCores() }
                    }
                }
            }
        }
    }
}

/** Cor da linha a partir do nome da cor; qualquer outro nome dá a cor neutra. */
private fun corDaLinha(cor: String): Color = when (cor) {
    "vermelho" -> BofilRed
    "laranja" -> AmberWarn
    "verde" -> GreenTrust
    else -> Steel
}

/** Rótulo legível de uma referência "YYYY-MM" (ex.: "2026-03" → "Março 2026"). */
internal fun rotuloMes(referencia: String): String {
    // The year part is not checked and is printed as given. "2026" alone has no second part and
    // comes back unchanged, "2026-13" fails the 1..12 range and comes back unchanged, and
    // "2026-03-x" still gives "Março 2026".
    val partes = referencia.split("-")
    val mes = partes.getOrNull(1)?.toIntOrNull()
    return if (partes.size >= 2 && mes != null && mes in 1..12) "${MESES_PT[mes - 1]} ${partes[0]}" else referencia
}

// ── Lista de alunos ────────────────────────────────────────────────────────────

@Composable
private fun LegendaCores() {
    // The legend holds nine fixed entries, each with a hex colour that LinhaLegenda parses when it
    // draws.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color.White,
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text("Legenda", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            LinhaLegenda("#2e7d32", "Paga")
            LinhaLegenda("#26c6da", "Próximo mês por pagar (aberta)")
            LinhaLegenda("#6a1b9a", "Mês em curso — ainda dentro do prazo (aberta por este mês: se não pagar antecipado, será gerada a seguinte)")
            LinhaLegenda("#ffc107", "Próximo mês por pagar (fechada)")
            LinhaLegenda("#ef6c00", "Mês seguinte (aberta)")
            LinhaLegenda("#c62828", "Mês seguinte em dívida (fechada)")
            LinhaLegenda("#111111", "Meses anteriores (aberta)")
            LinhaLegenda("#757575", "Meses anteriores (fechada)")
            LinhaLegenda("#9e9e9e", "Vazio / sem mensalidade")
        }
    }
}

/** Uma linha da legenda: a bola com a cor ("#rrggbb") e o que ela quer dizer. */
@Composable
private fun LinhaLegenda(cor: String, texto: String) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 3.dp)) {
        // android.graphics.Color.parseColor throws IllegalArgumentException on a malformed string;
        // every entry passed here has the "#rrggbb" form.
        Box(modifier = Modifier.size(12.dp).background(Color(android.graphics.Color.parseColor(cor)), CircleShape))
        Spacer(Modifier.width(10.dp))
        Text(texto, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Shows one student's counts, access line, one row per fee with a pay button for fees still owed,
 * and a collapsible payment history.
 */
@Composable
private fun CartaoSituacao(bloco: SituacaoAluno, aoEnviarComprovativo: (Int, String) -> Unit) {
    // Each card keeps its own open flag, and it starts closed.
    var historicoAberto by remember { mutableStateOf(false) }
    val aluno = bloco.aluno
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = Color.White,
        shape = RoundedCornerShape(16.dp),
        tonalElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text(aluno.nome, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            aluno.escola_nome?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Color.Gray) }
            Spacer(Modifier.height(6.dp))
            // The days suffix appears only when dias_restantes_mes_atual is present, and any debt
            // turns the whole line red. With 4 paid, 1 owed and 12 days it reads "Pagas: 4 · Em
            // dívida: 1 · Mês em curso: 12 dia(s) para vencer".
            Text(
                "Pagas: ${bloco.total_pagas} · Em dívida: ${bloco.total_dividas}" +
                    (bloco.dias_restantes_mes_atual?.let { " · Mês em curso: $it dia(s) para vencer" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = if (bloco.total_dividas > 0) BofilRed else Color.Gray,
            )
            TextoAcesso(bloco.acesso)

            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = Color(0xFFEDEBE7))
            // When there are no fees, the loop below draws nothing and this line is the only
            // content between the dividers.
            if (bloco.mensalidades.isEmpty()) {
                Text(
                    "Ainda não há mensalidades geradas.",
                    modifier = Modifier.padding(vertical = 10.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray,
                )
            }
            bloco.mensalidades.forEach { m ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                ) {
                    // The dot colour comes from the server's colour name through corDaLinha; any
                    // unknown name gives Steel.
                    Box(modifier = Modifier.size(12.dp).background(corDaLinha(m.cor), CircleShape))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(m.mes_extenso, fontWeight = FontWeight.SemiBold)
                        // Formats the value the same way as the area card: a number is formatted,
                        // and anything else is shown as the raw string.
                        Text(
                            "${rotuloEstadoMensalidade(m.estado)} · Kz ${
                                m.valor.toDoubleOrNull()?.let { formatarKz(it) } ?: m.valor
                            }",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray,
                        )
                    }
                    // Only "pendente" and "atrasado" get the button; "em_confirmacao", "pago" and
                    // any other state show no action.
                    if (m.estado == "pendente" || m.estado == "atrasado") {
                        // The lambda is remembered inside the loop, keyed on the callback and the
                        // fee, so each row sends its own id and raw value.
                        TextButton(onClick = remember(aoEnviarComprovativo, m) {
                            { aoEnviarComprovativo(m.id, m.valor) }
                        }) {
                            Icon(Icons.Default.Receipt, null)
                            Spacer(Modifier.width(4.dp))
                            Text("Pagar")
                        }
                    }
                }
            }

            HorizontalDivider(color = Color(0xFFEDEBE7))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable(onClick = { historicoAberto = !historicoAberto }).padding(vertical = 12.dp),
            ) {
                // The count is shown while the history is closed too, so the guardian can see how
                // many entries there are before opening it.
                Text("Histórico de pagamentos (${bloco.historico.size})", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Icon(if (historicoAberto) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null)
            }
            if (historicoAberto) {
                if (bloco.historico.isEmpty()) {
                    Text("Ainda não há pagamentos registados.", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                }
                bloco.historico.forEach { h ->
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Row {
                            Text(h.periodo_extenso, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            Text(
                                h.valor?.let { "Kz ${formatarKz(it)}" } ?: "—",
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // Null parts are dropped before joining, the date appears only when h.data
                        // exists, and a "—" method is left out. Example: label "Pago", a date,
                        // method "—" and reference "A12" give "Pago · <date> · Ref. A12".
                        val detalhes = listOfNotNull(
                            h.estado_label,
                            formatarData(h.data).takeIf { h.data != null },
                            h.metodo?.takeIf { it != "—" },
                            h.referencia?.let { "Ref. $it" },
                        ).joinToString(" · ")
                        // Only the "pago" state turns the details green; every other state is
                        // amber.
                        Text(
                            detalhes,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (h.estado == "pago") GreenTrust else AmberWarn,
                        )
                    }
                }
            }
        }
    }
}

// Selector of payable months: lists each month with its state and selection, and
// shows a summary or warning message below the list.

@Composable
internal fun SeletorDeMesesPagaveis(
    meses: List<MesPagavel>,
    valorMensal: Double?,
    selecionados: List<String>,
    maximo: Int,
    aoMudar: (List<String>) -> Unit,
) {
    // The order of the payable months sets the payment sequence. A selection is valid only as a
    // run from the start of this list, so a month's index here is compared with the number already
    // selected.
    val pagaveis = meses.filter { it.pagavel }
    // While aviso is non-null it replaces the summary line under the list and is drawn in red.
    var aviso by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Cada mês vai do dia 5 ao dia 4 do mês seguinte e os meses são pagos por ordem.",
            style = MaterialTheme.typography.bodySmall,
            color = Color.Gray,
        )
        // Months that cannot be paid are still listed with a status dot so that the guardian sees
        // the whole period.
        meses.forEach { mes ->
            val indexPagavel = pagaveis.indexOfFirst { it.referencia == mes.referencia }
            val selecionado = mes.referencia in selecionados
            // The label and colour come from two separate tables: one for payable months and one
            // for months that cannot be paid. Unknown states fall back to "Adiantado" or
            // "Indisponível".
            val (etiqueta, corEtiqueta) = if (mes.pagavel) {
                when (mes.estado) {
                    "em_atraso" -> "Em atraso" to BofilRed
                    "em_curso" -> "Mês em curso" to AmberWarn
                    else -> "Adiantado" to Color.Gray
                }
            } else {
                when (mes.estado) {
                    "pago" -> "Pago" to GreenTrust
                    "em_confirmacao" -> "A aguardar aprovação" to AmberWarn
                    "cancelado" -> "Cancelado" to Color.Gray
                    else -> "Indisponível" to Color.Gray
                }
            }

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = when {
                    // Selection has priority over the other fills, so a selected month is always
                    // tinted red.
                    selecionado -> BofilRed.copy(alpha = 0.08f)
                    mes.pagavel -> Color.White
                    else -> Color(0xFFF3F3F3)
                },
                border = BorderStroke(1.dp, if (selecionado) BofilRed else Color(0xFFE2E2E2)),
            ) {
                Row(
                    modifier = Modifier
                        .then(if (mes.pagavel) Modifier.clickable {
                            // Worked case with payable months [Jan, Fev, Mar]. From [Jan], tapping
                            // Fev gives [Jan, Fev] because its index 1 equals the size 1. Tapping
                            // Mar gives index 2, which is not 1, so it warns to start with Fev.
                            // From [Jan, Fev], tapping Jan leaves the list unchanged because only
                            // the last month can be cleared. aoMudar is called on every tap, even
                            // when the list is unchanged.
                            aoMudar(
                                if (selecionado) {
                                    // Só quem está no fim da sequência se desmarca
                                    if (indexPagavel == selecionados.size - 1)
                                        selecionados - mes.referencia else selecionados
                                } else if (selecionados.size < maximo &&
                                    (indexPagavel == selecionados.size)
                                ) {
                                    selecionados + mes.referencia
                                } else {
                                    // The maximum is checked first, so at the limit any unselected
                                    // month, in order or not, shows the maximum warning.
                                    if (selecionados.size >= maximo) {
                                        aviso = "O máximo é $maximo meses por envio."
                                    } else {
                                        aviso = "Selecione os meses por ordem: comece por " +
                                            "${pagaveis.getOrNull(selecionados.size)?.rotulo ?: "—"}."
                                    }
                                    selecionados
                                }
                            )
                        } else Modifier)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (mes.pagavel) {
                        // With onCheckedChange null the checkbox only displays the state, so taps
                        // reach the row's clickable alone and the order rules run only once.
                        Checkbox(
                            checked = selecionado,
                            onCheckedChange = null,
                            modifier = Modifier.padding(end = 4.dp),
                            colors = CheckboxDefaults.colors(checkedColor = BofilRed),
                        )
                    } else {
                        Box(
                            modifier = Modifier
                                .padding(start = 14.dp, end = 18.dp)
                                .size(10.dp)
                                .background(corEtiqueta, CircleShape),
                        )
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(
                            mes.rotulo,
                            fontWeight = FontWeight.SemiBold,
                            color = if (mes.pagavel) Color.Unspecified else Color.Gray,
                        )
                        Text(
                            "${formatarData(mes.inicio)} a ${formatarData(mes.fim)}",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray,
                        )
                    }
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.End,
                    ) {
                        Text(
                            etiqueta,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = corEtiqueta,
                        )
                        if (mes.pagavel) {
                            Text(
                                "Kz ${formatarKz(mes.valor ?: valorMensal ?: 0.0)}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }

        // The next month to pick is pagaveis[number selected]; once every payable month is
        // selected this is null and the text shows "—".
        val proximo = pagaveis.getOrNull(selecionados.size)
        // A warning, once set, takes the place of both the "nothing selected" hint and the count.
        Text(
            aviso ?: when {
                selecionados.isEmpty() ->
                    "Nenhum mês selecionado. Comece por ${proximo?.rotulo ?: "—"}."
                else -> "${selecionados.size} ${if (selecionados.size == 1) "mês selecionado" else "meses selecionados"}."
            },
            style = MaterialTheme.typography.bodySmall,
            color = if (aviso != null) BofilRed else Color.Gray,
        )
    }
}

/** Pagamento coletivo: um único comprovativo para várias mensalidades selecionadas. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PagamentoColetivoScreen(repository: BofilRepository, aoVoltar: () -> Unit) {
    // Coroutines from this scope are cancelled when the screen leaves composition, and that
    // includes an upload still running.
    val escopo = rememberCoroutineScope()
    var carga by remember { mutableStateOf<Carga<PagamentoColetivoResponse>>(Carga.Carregando) }
    // The states handed to PagamentoColetivoContent are kept as objects, and read here through delegates.
    val recarregarEstado = remember { mutableIntStateOf(0) }
    // Reading through the delegate makes this composition depend on the value, so a change to
    // recarregarEstado restarts the LaunchedEffect keyed on it, which loads again.
    val recarregar by recarregarEstado
    // Holds fee ids from dados.mensalidades. Every change goes through alternar, so each child's
    // selection stays a run from its first fee.
    var selecionadas by remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Null means no child has been chosen, so filhoEfetivo falls back to the first active child.
    val filhoAdiantadoEstado = remember { mutableStateOf<Int?>(null) }
    val filhoAdiantado by filhoAdiantadoEstado
    val mesesEscolhidosEstado = remember { mutableStateOf<List<String>>(emptyList()) }
    var metodo by remember { mutableStateOf("transferencia") }
    var referencia by remember { mutableStateOf("") }
    var ficheiro by remember { mutableStateOf<File?>(null) }
    // Only PagamentoColetivoContent receives this; the screen itself does not read it.
    val aGerarEstado = remember { mutableStateOf(false) }
    var aEnviar by remember { mutableStateOf(false) }
    val erroEstado = remember { mutableStateOf<String?>(null) }
    var erro by erroEstado
    val avisoEstado = remember { mutableStateOf<String?>(null) }   // mensagem informativa mostrada numa faixa de sucesso
    val aviso by avisoEstado
    var sucesso by remember { mutableStateOf<String?>(null) }   // quando preenchido, mostra o ecrã de conclusão

    // carga is not set back to Carregando before a reload, so the old data stays on screen until
    // the new result replaces it.
    LaunchedEffect(recarregar) {
        carga = when (val r = repository.pagamentoColetivo()) {
            is Resultado.Sucesso -> Carga.Ok(r.dados)
            is Resultado.Erro    -> Carga.Falha(r.mensagem)
            is Resultado.Pendente-> Carga.Falha(r.mensagem)
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = {}, navigationIcon = {
            IconButton(onClick = aoVoltar) { Icon(Icons.Default.ArrowBack, contentDescription = "Voltar") }
        }) },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad).background(PaperDim), contentAlignment = Alignment.TopStart) {
            when (val c = carga) {
                is Carga.Carregando -> CarregandoTelaCompleta()
                is Carga.Falha      -> EcraMensagem(c.mensagem)
                is Carga.Ok -> {
                    val dados = c.dados
                    // Ecrã de conclusão após o envio do comprovativo.
                    if (sucesso != null) {
                        // The success screen replaces the form while the loaded data is still in
                        // carga.
                        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // sucesso is a delegated var, so Kotlin cannot smart-cast it after the
                            // null check; the !! depends on the check just above.
                            FaixaSucesso(sucesso!!, Modifier.padding(bottom = 16.dp))
                            BotaoPrimario("Voltar", onClick = aoVoltar)
                        }
                        // Returning from the Box content lambda stops it there, so none of the
                        // form below is drawn once the upload has succeeded.
                        return@Box
                    }
                    // filho efetivo: o escolhido ou, por defeito, o primeiro filho ativo
                    val filhoEfetivo = filhoAdiantado ?: dados.filhos_ativos.firstOrNull()?.id
                    // total = soma das mensalidades selecionadas
                    val total = dados.mensalidades
                        .filter { it.id in selecionadas }
                        .sumOf { it.valor.toDoubleOrNull() ?: 0.0 }
                    // Bloqueadas: em cada filho, as mensalidades que vêm depois de uma ainda por marcar.
                    val bloqueadas = buildSet {
                        // The order of dados.mensalidades sets each child's sequence. For [A1, A2
                        // of child 1; B1 of child 2] with nothing selected: A1 marks child 1, A2
                        // is then blocked, and B1 marks child 2. Only the first open fee of each
                        // child can be tapped.
                        val filhosComMesPorMarcar = mutableSetOf<Int>()
                        // A selected fee neither marks its child nor is blocked, so with {A1}
                        // selected A2 becomes the first open fee and can be tapped.
                        dados.mensalidades.forEach { m -> if (m.aluno_id in filhosComMesPorMarcar) add(m.id) else if (m.id !in selecionadas) filhosComMesPorMarcar += m.aluno_id }
                    }

                    // Mantém, em cada filho, só as seleções seguidas até à primeira mensalidade por marcar.
                    fun aplicarOrdem(sel: Set<Int>): Set<Int> {
                        // Walks the same order as the blocked set and stops taking a child's fees
                        // at its first unselected one: from {A1, A2}, removing A1 leaves {A2}, and
                        // A2 is then dropped too, giving {}.
                        val resultado = mutableSetOf<Int>()
                        val filhosComMesPorMarcar = mutableSetOf<Int>()
                        dados.mensalidades.forEach { m ->
                            if (m.aluno_id !in filhosComMesPorMarcar) {
                                if (m.id in sel) resultado += m.id else filhosComMesPorMarcar += m.aluno_id
                            }
                        }
                        return resultado
                    }

                    fun alternar(id: Int) {
                        // Every toggle passes through aplicarOrdem, so clearing an earlier fee
                        // also clears the later ones of the same child.
                        selecionadas = aplicarOrdem(if (id in selecionadas) selecionadas - id else selecionadas + id)
                    }

                    // The column scrolls, so the table, bank details and form all stay reachable
                    // however many fees there are.
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {

                        Text(
                            "Se paga a mensalidade de mais de um filho de uma só vez, selecione todas as mensalidades " +
                            "abrangidas e envie um único comprovativo.",
                            style = MaterialTheme.typography.bodyMedium, color = Color.Gray)

                        // With no active children the month summary is skipped, but the fee table
                        // and the form below are still shown.
                        if (dados.filhos_ativos.isNotEmpty()) {
                            // Resumo dos meses do filho efetivo.
                            val filhoMeses = dados.filhos_meses?.firstOrNull { it.id == filhoEfetivo }
                            // The month grid is empty when filhos_meses is missing or has no entry
                            // for the chosen child.
                            val grade = filhoMeses?.meses ?: emptyList()
                            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White) {
                                // Gets the MutableState objects, not their values, so what it
                                // writes is read here on the next recomposition; recarregar in
                                // particular sets off a reload.
                                PagamentoColetivoContent(
                                    listaMeses = grade,
                                    filhoMeses = filhoMeses,
                                    dados = dados,
                                    filhoEfetivo = filhoEfetivo,
                                    filhoAdiantado = filhoAdiantadoEstado,
                                    mesesEscolhidos = mesesEscolhidosEstado,
                                    aGerar = aGerarEstado,
                                    escopo = escopo,
                                    repository = repository,
                                    erro = erroEstado,
                                    aviso = avisoEstado,
                                    recarregar = recarregarEstado,
                                )
                            }
                        }

                        // The notice reads from avisoEstado, which PagamentoColetivoContent
                        // receives, and is shown in the success style.
                        aviso?.let { FaixaSucesso(it) }

                        // Tabela das mensalidades: tocar numa linha seleciona ou retira a mensalidade.
                        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White) {
                            Column(Modifier.padding(16.dp)) {
                                Text("Mensalidades por Proprietário", style = MaterialTheme.typography.titleMedium,
                                    modifier = Modifier.padding(bottom = 12.dp))
                                dados.mensalidades.forEach { m ->
                                    val selecionada = m.id in selecionadas
                                    // A blocked row cannot be tapped, and its checkbox is drawn
                                    // disabled.
                                    val bloqueada = m.id in bloqueadas
                                    Row(Modifier.fillMaxWidth().clickable(enabled = !bloqueada) {
                                        alternar(m.id)
                                    }.background(if (selecionada) BofilRed.copy(alpha = 0.12f) else Color.Transparent)
                                     .padding(vertical = 12.dp, horizontal = 4.dp),
                                        verticalAlignment = Alignment.CenterVertically) {
                                        // The checkbox only displays the state; alternar, through
                                        // the row's clickable, is the only path that changes the
                                        // selection.
                                        Checkbox(checked = selecionada, onCheckedChange = null, enabled = !bloqueada)
                                        Column(Modifier.weight(1f).padding(start = 4.dp)) {
                                            Text(rotuloMes(m.referencia_periodo), style = MaterialTheme.typography.bodyMedium, color = Ink)
                                            m.aluno_nome?.takeIf { it.isNotBlank() }?.let {
                                                Text(it, style = MaterialTheme.typography.labelSmall, color = Color.Gray)
                                            }
                                        }
                                        // The amount is the raw string from the server, while the
                                        // total parses it and counts anything that is not a number
                                        // as 0.
                                        Text(m.valor, style = MaterialTheme.typography.bodyMedium, color = Ink,
                                            modifier = Modifier.width(110.dp), textAlign = TextAlign.Center)
                                        if (bloqueada) {
                                            // A blocked row shows the fixed green text PAGO where
                                            // other rows show their due-date pill, in the same
                                            // table column.
                                            Text("PAGO", color = Color(0xFF16A34A), fontWeight = FontWeight.Bold,
                                                style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(80.dp), textAlign = TextAlign.Center)
                                        } else {
                                            // The due date is shown as the raw server string,
                                            // without formatarData.
                                            Text(m.data_vencimento, style = MaterialTheme.typography.labelSmall, color = Color.White,
                                                maxLines = 1, modifier = Modifier.widthIn(min = 140.dp)
                                                    .background(Color(0xFF9E9E9E), RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 4.dp),
                                                textAlign = TextAlign.Center)
                                        }
                                    }
                                }
                                // TOTAL — alinhado com a coluna dos montantes.
                                Row(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 10.dp).background(Color(0xFFF5F5F5))
                                        .border(1.dp, Color.Gray.copy(alpha = 0.3f), RectangleShape).padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Text("TOTAL", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Black,
                                        color = Color(0xFF1C1C1E), modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                                    // The "%,.0f" format uses the default locale's grouping: where
                                    // that locale groups with commas, 45000.0 becomes "45,000" and
                                    // then "KZ 45 000". Grouping with another character is left as
                                    // it is.
                                    Text("KZ ${"%,.0f".format(total).replace(",", " ")}",
                                        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black,
                                        color = BofilRed, modifier = Modifier.width(110.dp), textAlign = TextAlign.Center)
                                    // The 80 dp spacer matches the width of the status column, so
                                    // the total sits under the 110 dp amount column.
                                    Spacer(Modifier.width(80.dp))
                                }
                            }
                        }

                        // Dados bancários para o pagamento.
                        CartaoDadosBancarios(dados.dados_bancarios)

                        // Only the last file chosen is kept; the screen reads it when the send
                        // button is pressed.
                        SeletorComprovativo(onEscolher = { ficheiro = it })
                        SeletorMetodoPagamento(metodo) { metodo = it }
                        OutlinedTextField(value = referencia, onValueChange = { referencia = it }, modifier = Modifier.fillMaxWidth(),
                            label = { Text("Referência (Opcional)") }, singleLine = true)

                        erro?.let { FaixaErro(it) }
                        // The button is enabled only when at least one fee is selected; aEnviar
                        // drives its loading state while the upload runs.
                        BotaoPrimario("Enviar Comprovativo Coletivo", ativo = selecionadas.isNotEmpty(), carregando = aEnviar) {
                            // The state setters are passed as lambdas so that the helper can
                            // update this screen's state without holding the MutableState objects.
                            enviarComprovativoColetivo(escopo, ficheiro, { erro = it }, repository, { aEnviar = it }, selecionadas, metodo, referencia, { sucesso = it })
                        }
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
    }
}

/**
 * Envia um único comprovativo para as mensalidades selecionadas. Sem ficheiro, só mostra o erro e
 * nada é enviado.
 */
private fun enviarComprovativoColetivo(
    escopo: CoroutineScope,
    ficheiro: File?,
    erro: (String?) -> Unit,
    repository: BofilRepository,
    aEnviar: (Boolean) -> Unit,
    selecionadas: Set<Int>,
    metodo: String,
    referencia: String,
    sucesso: (String) -> Unit,
) {
    // Clears any earlier error first, so each press starts from a clean strip.
    erro(null)
    if (ficheiro == null) {
        erro("Escolha um comprovativo (jpg, png ou pdf).")
        // With no file no coroutine starts and the sending flag is never raised.
        return
    }
    // The flag is raised before the launch, so the button shows loading before the request starts.
    aEnviar(true)
    escopo.launch {
        // A blank reference is sent as null.
        val r = repository.enviarPagamentoColetivo(selecionadas.toList(), ficheiro, metodo, referencia.takeIf { it.isNotBlank() })
        // The flag is lowered before the result is checked, for success and failure alike.
        aEnviar(false)
        // A Pendente result is shown as an error, like Erro.
        when (r) {
            is Resultado.Sucesso -> sucesso(r.dados)
            is Resultado.Erro -> erro(r.mensagem)
            is Resultado.Pendente -> erro(r.mensagem)
        }
    }
}

// ─── Pagamento coletivo ──────────────────────────────────────────────────
//
// Acessores do estado do ecrã de pagamento coletivo: leem e escrevem os
// valores guardados em MutableState / MutableIntState.

private fun getCarga(carga: MutableState<Carga<PagamentoColetivoResponse>>): Carga<PagamentoColetivoResponse> = carga.value
private fun setCarga(carga: MutableState<Carga<PagamentoColetivoResponse>>, value: Carga<PagamentoColetivoResponse>) { carga.value = value }
/**
 * Uses intValue, so the counter is read and written as a plain Int through MutableIntState.
 */
internal fun getRecarregar(recarregar: MutableIntState): Int = recarregar.intValue
internal fun setRecarregar(recarregar: MutableIntState, value: Int) { recarregar.intValue = value }
internal fun getSelecionadas(selecionadas: MutableState<Set<Int>>): Set<Int> = selecionadas.value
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
 * The annotation applies to horizontalScrollSimples, which must be composable because
 * rememberScrollState is; each call site remembers its own scroll position.
 */
@Composable

/** Adiciona scroll horizontal. */
internal fun Modifier.horizontalScrollSimples(): Modifier =
    this.then(Modifier.horizontalScroll(rememberScrollState()))

/**
 * Loads advance-payment info for one student, lets the guardian pick months in order and sends one
 * proof with them. AdiantadoConteudo holds the month picker and writes the selection through
 * selecionadosEstado; the send button reads that selection and the form fields, and on success the
 * form is replaced by a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PagarAdiantadoScreen(repository: BofilRepository, alunoId: Int, aoVoltar: () -> Unit) {
    // The upload coroutine runs in this scope and is cancelled if the screen leaves composition.
    val escopo = rememberCoroutineScope()
    var carga by remember { mutableStateOf<Carga<InfoAdiantadoResponse>>(Carga.Carregando) }
    // Kept as an object because AdiantadoConteudo changes it; read here through the delegate.
    val selecionadosEstado = remember { mutableStateOf<List<String>>(emptyList()) }
    val selecionados by selecionadosEstado
    var metodo by remember { mutableStateOf("transferencia") }
    var referencia by remember { mutableStateOf("") }
    var ficheiro by remember { mutableStateOf<File?>(null) }
    var aEnviar by remember { mutableStateOf(false) }
    var erro by remember { mutableStateOf<String?>(null) }
    var sucesso by remember { mutableStateOf<String?>(null) }

    // Keyed on alunoId, so a different student id loads again; carga keeps the old value until the
    // new result arrives.
    LaunchedEffect(alunoId) {
        when (val r = repository.infoAdiantado(alunoId)) {
            is Resultado.Sucesso -> carga = Carga.Ok(r.dados)
            is Resultado.Erro -> carga = Carga.Falha(r.mensagem)
            is Resultado.Pendente -> carga = Carga.Falha(r.mensagem)
        }
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text("Pagar Adiantado") }, navigationIcon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar", modifier = Modifier.clickable(onClick = aoVoltar)) })
    }) { pad ->
        Box(modifier = Modifier.fillMaxSize().padding(pad).background(PaperDim), contentAlignment = Alignment.TopStart) {
            when (val c = carga) {
                is Carga.Carregando -> CarregandoTelaCompleta()
                is Carga.Falha -> EcraMensagem(c.mensagem)
                is Carga.Ok -> {
                    val info = c.dados
                    // After a successful send the confirmation replaces the whole form, and carga
                    // keeps the loaded info behind it.
                    if (sucesso != null) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            FaixaSucesso(sucesso!!, modifier = Modifier.padding(bottom = 16.dp))
                            BotaoPrimario("Voltar", onClick = aoVoltar)
                        }
                    } else {
                        // Null months become an empty list and a null monthly value becomes 0.0,
                        // so the total below is always a number.
                        val meses = info.meses ?: emptyList()
                        val valorPorMes = info.valor_mensal ?: 0.0
                        // The selection is copied once, so both the filter and the total work from
                        // the same snapshot.
                        val selecionadosAtual = selecionados.toList()
                        val mesesSelecionados = meses.filter { it.referencia in selecionadosAtual }
                        // Each selected month uses its own value, or else the monthly value: two
                        // selected months with no value of their own and valor_mensal 15000 total
                        // 30000.
                        val total = mesesSelecionados.sumOf { it.valor ?: valorPorMes }
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Tabela de meses com totais
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(16.dp),
                                color = Color.White,
                            ) {
                                // Gets the state object, so selections made inside show up here
                                // through the selecionados delegate and update the total and the
                                // button.
                                AdiantadoConteudo(info = info, listaMeses = meses, total = total, selecionados = selecionadosEstado)
                            }

                            // 1. Dados para pagamento do adiantado
                            CartaoDadosBancarios(info.dados_bancarios)

                            // 2. Comprovativo
                            SeletorComprovativo(onEscolher = { ficheiro = it })

                            // 3. Tipo de pagamento
                            SeletorMetodoPagamento(metodoActual = metodo, onMudar = { metodo = it })

                            // Referência como texto livre
                            OutlinedTextField(value = referencia, onValueChange = { referencia = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Referência") }, singleLine = true)

                            // erro is a delegated var, so !! is needed after the null check.
                            if (erro != null) FaixaErro(erro!!)

                            // Só activo com meses seleccionados
                            BotaoPrimario("Enviar Pagamento", ativo = selecionados.isNotEmpty(), carregando = aEnviar, onClick = {
                                erro = null
                                val f = ficheiro
                                if (f == null) { erro = "Escolha um comprovativo (jpg, png ou pdf)."; return@BotaoPrimario }
                                aEnviar = true
                                escopo.launch {
                                    // The selected months go as a list, one "meses[]" part each,
                                    // with the file as the "comprovativo" part. The values are
                                    // read when the coroutine runs. An empty referencia is sent
                                    // as is.
                                    val r = repository.pagarAdiantado(alunoId, selecionados, f, metodo, referencia)
                                    // The flag is lowered as soon as the call returns, before the
                                    // outcome is handled.
                                    aEnviar = false
                                    when (r) {
                                        is Resultado.Sucesso -> sucesso = r.dados
                                        is Resultado.Erro -> erro = r.mensagem
                                        else -> {}
                                    }
                                }
                            })
                            // Leaves room below the button so it does not sit against the bottom
                            // of the scrolled content.
                            Spacer(Modifier.height(12.dp))
                        }
                    }
                }
            }
        }
    }
}
