package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ao.bofil.rotaescolar.data.model.InfoAdiantadoResponse
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado
import ao.bofil.rotaescolar.ui.screens.comum.BotaoPrimario
import ao.bofil.rotaescolar.ui.screens.comum.CarregandoTelaCompleta
import ao.bofil.rotaescolar.ui.screens.comum.CartaoDadosBancarios
import ao.bofil.rotaescolar.ui.screens.comum.FaixaErro
import ao.bofil.rotaescolar.ui.screens.comum.FaixaSucesso
import ao.bofil.rotaescolar.ui.screens.comum.SeletorComprovativo
import ao.bofil.rotaescolar.ui.screens.comum.SeletorMetodoPagamento
import ao.bofil.rotaescolar.ui.theme.PaperDim

import java.io.File

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PagarAdiantadoScreen(repository: BofilRepository, alunoId: Int, aoVoltar: () -> Unit) {
    val escopo = rememberCoroutineScope()
    // Stays Carregando until the first fetch returns.
    var carga by remember { mutableStateOf<Carga<InfoAdiantadoResponse>>(Carga.Carregando) }
    var selecionados by remember { mutableStateOf<List<String>>(emptyList()) }
    var metodo by remember { mutableStateOf("transferencia") }
    var referencia by remember { mutableStateOf("") }
    var ficheiro by remember { mutableStateOf<File?>(null) }
    var aEnviar by remember { mutableStateOf(false) }
    var erro by remember { mutableStateOf<String?>(null) }
    var sucesso by remember { mutableStateOf<String?>(null) }

    // Keyed on alunoId, so the info is fetched again when the student changes. A Pendente result
    // is shown as a failure with its message.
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
                    // Once a success message is set, the form is replaced by the message and a
                    // back button. This composable offers no way to submit again.
                    if (sucesso != null) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Not null here because of the check above.
                            FaixaSucesso(sucesso!!, modifier = Modifier.padding(bottom = 16.dp))
                            BotaoPrimario("Voltar", onClick = aoVoltar)
                        }
                    } else {
                        val meses = info.meses ?: emptyList()
                        val valorPorMes = info.valor_mensal ?: 0.0
                        // Takes a copy of the current selection, which is used for filtering in
                        // this composition.
                        val selecionadosAtual = selecionados.toList()
                        // Keeps the order of meses. Selected references not found in meses add
                        // nothing to the total.
                        val meuSelecionado = meses.filter { it.referencia in selecionadosAtual }
                        // Months without their own valor use valor_mensal, and that falls back to
                        // 0.0. With two selected months lacking valor and valor_mensal 5000.0,
                        // total is 10000.0.
                        val total = meuSelecionado.sumOf { it.valor ?: valorPorMes }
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
                                // Every change replaces the whole selection list, which recomputes
                                // the total above.
                                ResumoPagamento(info = info, meses = meses, total = total, selecionados = selecionados, aoMudar = { selecionados = it })
                            }

                            // 1. Dados para pagamento do adiantado
                            CartaoDadosBancarios(info.dados_bancarios)

                            // 2. Comprovativo
                            SeletorComprovativo(onEscolher = { ficheiro = it })

                            // 3. Tipo de pagamento
                            SeletorMetodoPagamento(metodoActual = metodo, onMudar = { metodo = it })

                            // Referência como texto livre
                            OutlinedTextField(value = referencia, onValueChange = { referencia = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Referência") }, singleLine = true)

                            // The error is cleared at the start of each tap on the send button. A
                            // missing proof file sets it without starting a request.
                            if (erro != null) FaixaErro(erro!!)

                            // Só activo com meses seleccionados
                            BotaoPrimario("Enviar Pagamento", enabled = selecionados.isNotEmpty(), carregando = aEnviar, onClick = {
                                erro = null
                                val f = ficheiro
                                if (f == null) { erro = "Escolha um comprovativo (jpg, png ou pdf)."; return@BotaoPrimario }
                                aEnviar = true
                                escopo.launch {
                                    // All selected months go in one "meses[]" field as a
                                    // comma-joined string, so ["a","b"] is sent as "a,b". The
                                    // values are read when the coroutine runs. An empty referencia
                                    // is sent as is.
                                    val campos = mutableMapOf(
                                        "aluno_id" to alunoId.toString(),
                                        "metodo_pagamento" to metodo,
                                        "referencia" to referencia,
                                        "meses[]" to selecionados.joinToString(","),
                                    )
                                    // The file is sent under the part name "comprovativo",
                                    // alongside the text fields above.
                                    val r = repository.registarAdiantadoComFicheiro(campos, f, "comprovativo")
                                    // Cleared before the result is handled, so the button is
                                    // active again after success or error. A Pendente result sets
                                    // neither banner.
                                    aEnviar = false
                                    when (r) {
                                        is Resultado.Sucesso -> sucesso = r.dados
                                        is Resultado.Erro -> erro = r.mensagem
                                        else -> {}
                                    }
                                }
                            })
                            // Extra space after the button at the end of the scrolled column.
                            Spacer(Modifier.height(12.dp))
                        }
                    }
                }
            }
        }
    }
}
