package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import ao.bofil.rotaescolar.data.model.PagamentoColetivoResponse
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import ao.bofil.rotaescolar.ui.screens.comum.BotaoPrimario
import ao.bofil.rotaescolar.ui.screens.comum.CarregandoTelaCompleta
import ao.bofil.rotaescolar.ui.screens.comum.CartaoDadosBancarios
import ao.bofil.rotaescolar.ui.screens.comum.FaixaErro
import ao.bofil.rotaescolar.ui.screens.comum.FaixaSucesso
import ao.bofil.rotaescolar.ui.screens.comum.SeletorComprovativo
import ao.bofil.rotaescolar.ui.screens.comum.SeletorMetodoPagamento
import ao.bofil.rotaescolar.ui.theme.Coral500
import ao.bofil.rotaescolar.ui.theme.Ink82
import ao.bofil.rotaescolar.ui.theme.PaperDim
import java.io.File

/** Pagamento coletivo: um único comprovativo para várias mensalidades selecionadas. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PagamentoColetivoScreen(repository: BofilRepository, aoVoltar: () -> Unit) {
    val escopo = rememberCoroutineScope()
    var carga by remember { mutableStateOf<Carga<PagamentoColetivoResponse>>(Carga.Carregando) }
    var recarregar by remember { mutableIntStateOf(0) }
    // These are mensalidade ids, kept in the order rule enforced by aplicarOrdem.
    var selecionadas by remember { mutableStateOf<Set<Int>>(emptySet()) }
    // null means the summary follows the first active child.
    var filhoAdiantado by remember { mutableStateOf<Int?>(null) }
    var mesesEscolhidos by remember { mutableStateOf<List<String>>(emptyList()) }
    var metodo by remember { mutableStateOf("transferencia") }
    var referencia by remember { mutableStateOf("") }
    var ficheiro by remember { mutableStateOf<File?>(null) }
    var aGerar by remember { mutableStateOf(false) }
    var aEnviar by remember { mutableStateOf(false) }
    var erro by remember { mutableStateOf<String?>(null) }
    var aviso by remember { mutableStateOf<String?>(null) }   // mensagem informativa mostrada numa faixa de sucesso
    var sucesso by remember { mutableStateOf<String?>(null) }   // quando preenchido, mostra o ecrã de conclusão

    // Runs again each time recarregar changes. carga is not reset to Carregando first, so the
    // previous data stays on screen until the new result arrives. A pending result is shown the
    // same way as an error.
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
                        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            FaixaSucesso(sucesso!!, Modifier.padding(bottom = 16.dp))
                            BotaoPrimario("Voltar", onClick = aoVoltar)
                        }
                        // Once sucesso is set, the form is not drawn again and only the
                        // confirmation and the back button remain.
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
                        // Walks the mensalidades in list order, so that order decides which months
                        // count as earlier. For each child, the first unselected month stays open
                        // and every later month of that child is blocked. Example: one child with
                        // Jan, Feb and Mar and only Jan selected gives Feb open and Mar blocked.
                        val filhosComMesPorMarcar = mutableSetOf<Int>()
                        dados.mensalidades.forEach { m -> if (m.aluno_id in filhosComMesPorMarcar) add(m.id) else if (m.id !in selecionadas) filhosComMesPorMarcar += m.aluno_id }
                    }

                    // Mantém, em cada filho, só as seleções seguidas até à primeira mensalidade por marcar.
                    fun aplicarOrdem(sel: Set<Int>): Set<Int> {
                        // Keeps only an unbroken run of selected months per child, counted from
                        // that child's first month in list order. Example: with {Jan, Feb, Mar}
                        // selected, unticking Feb leaves {Jan, Mar}, and this trims it to {Jan}.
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
                        // Every toggle passes through aplicarOrdem. Without it, unticking a middle
                        // month would leave later months selected that the table now shows as
                        // blocked and cannot untick.
                        selecionadas = aplicarOrdem(if (id in selecionadas) selecionadas - id else selecionadas + id)
                    }

                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {

                        Text(
                            "Se paga a mensalidade de mais de um filho de uma só vez, selecione todas as mensalidades " +
                            "abrangidas e envie um único comprovativo.",
                            style = MaterialTheme.typography.bodyMedium, color = Color.Gray)

                        if (dados.filhos_ativos.isNotEmpty()) {
                            // Resumo dos meses do filho efetivo.
                            val filhoMeses = dados.filhos_meses?.firstOrNull { it.id == filhoEfetivo }
                            // If filhos_meses is null, or has no entry for filhoEfetivo, the
                            // summary gets an empty month list and a null filhoMeses.
                            val grade = filhoMeses?.meses ?: emptyList()
                            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White) {
                                ResumoMesesFilho(
                                    meses = grade,
                                    filhoMeses = filhoMeses,
                                    dados = dados,
                                    fid = filhoEfetivo,
                                    filhoAdiantado = filhoAdiantado,
                                    mesesEscolhidos = mesesEscolhidos,
                                    aGerar = aGerar,
                                    escopo = escopo,
                                    repository = repository,
                                    erro = erro,
                                    aviso = aviso,
                                    recarregar = { recarregar++ },
                                )
                            }
                        }

                        aviso?.let { FaixaSucesso(it) }

                        // Tabela das mensalidades: tocar numa linha seleciona ou retira a mensalidade.
                        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color.White) {
                            Column(Modifier.padding(16.dp)) {
                                Text("Mensalidades por Proprietário", style = MaterialTheme.typography.titleMedium,
                                    modifier = Modifier.padding(bottom = 12.dp))
                                dados.mensalidades.forEach { m ->
                                    val selecionada = m.id in selecionadas
                                    val bloqueada = m.id in bloqueadas
                                    // Blocked rows ignore taps, so a month can only be added once
                                    // every earlier month of the same child is selected.
                                    Row(Modifier.fillMaxWidth().clickable(enabled = !bloqueada) {
                                        alternar(m.id)
                                    }.background(if (selecionada) Coral500.copy(alpha = 0.12f) else Color.Transparent)
                                     .padding(vertical = 12.dp, horizontal = 4.dp),
                                        verticalAlignment = Alignment.CenterVertically) {
                                        // With onCheckedChange null the checkbox takes no clicks
                                        // of its own. Only the row's clickable toggles the month,
                                        // so one tap cannot toggle twice.
                                        Checkbox(checked = selecionada, onCheckedChange = null, enabled = !bloqueada)
                                        Column(Modifier.weight(1f).padding(start = 4.dp)) {
                                            Text(m.nome_mes, style = MaterialTheme.typography.bodyMedium, color = Ink82)
                                            m.aluno_nome?.takeIf { it.isNotBlank() }?.let {
                                                Text(it, style = MaterialTheme.typography.labelSmall, color = Color.Gray)
                                            }
                                        }
                                        Text(m.valor, style = MaterialTheme.typography.bodyMedium, color = Ink82,
                                            modifier = Modifier.width(110.dp), textAlign = TextAlign.Center)
                                        // A blocked row shows the fixed label in place of its due
                                        // date, in a column 80.dp wide.
                                        if (bloqueada) {
                                            Text("PAGO", color = Color(0xFF16A34A), fontWeight = FontWeight.Bold,
                                                style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(80.dp), textAlign = TextAlign.Center)
                                        } else {
                                            Text(m.data_limite, style = MaterialTheme.typography.labelSmall, color = Color.White,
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
                                    // "%,.0f" rounds to whole units and groups digits with the
                                    // default locale's separator. Only commas become spaces.
                                    // Example: 25000.0 gives "25,000", then "KZ 25 000". In a
                                    // locale with another separator, that separator stays.
                                    Text("KZ ${"%,.0f".format(total).replace(",", " ")}",
                                        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black,
                                        color = Coral500, modifier = Modifier.width(110.dp), textAlign = TextAlign.Center)
                                    // Matches the 80.dp label column of the rows above, so the
                                    // total lines up under the 110.dp amount column.
                                    Spacer(Modifier.width(80.dp))
                                }
                            }
                        }

                        // Dados bancários para o pagamento.
                        CartaoDadosBancarios(dados.dados_bancarios)

                        SeletorComprovativo(onFicheiro = { ficheiro = it })
                        SeletorMetodoPagamento(metodo) { metodo = it }
                        OutlinedTextField(value = referencia, onValueChange = { referencia = it }, modifier = Modifier.fillMaxWidth(),
                            label = { Text("Referência (Opcional)") }, singleLine = true)

                        erro?.let { FaixaErro(it) }
                        // The button is enabled while at least one mensalidade id is selected. The
                        // file and the reference are not checked here.
                        BotaoPrimario("Enviar Comprovativo Coletivo", enabled = selecionadas.isNotEmpty(), trabalhando = aEnviar) {
                            ao_enviar(escopo, ficheiro, erro, repository, { aEnviar = it }, selecionadas, metodo, referencia, { sucesso = it })
                        }
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
    }
}
