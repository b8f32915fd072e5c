/*
 * Lets a guardian pick one active child, choose that child's payable months, and generate advance
 * fees for them. Every piece of state belongs to the caller and arrives as MutableState values. A
 * chip sets filhoAdiantado and clears the chosen months. The picker writes its selection into
 * mesesEscolhidos. The button hands that state to gerarPagamentoColetivo, which calls the
 * repository in a coroutine and, on success, bumps recarregar so the caller reloads the collective
 * payment data.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ao.bofil.rotaescolar.data.model.FilhoMeses
import ao.bofil.rotaescolar.data.model.MesPagavel
import ao.bofil.rotaescolar.data.model.PagamentoColetivoResponse
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.data.repository.Resultado

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PagamentoColetivoContent(
    listaMeses: List<MesPagavel>,
    filhoMeses: FilhoMeses?,
    dados: PagamentoColetivoResponse,
    filhoEfetivo: Int?,
    filhoAdiantado: MutableState<Int?>,
    mesesEscolhidos: MutableState<List<String>>,
    aGerar: MutableState<Boolean>,
    escopo: CoroutineScope,
    repository: BofilRepository,
    erro: MutableState<String?>,
    aviso: MutableState<String?>,
    recarregar: MutableIntState
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("Escolher meses a pagar", fontWeight = FontWeight.Bold)
        Text("Escolha um filho e depois os meses (por ordem). Os meses escolhidos aparecem na lista abaixo para incluir no pagamento coletivo. Meses já pagos ou a aguardar aprovação não podem ser pagos outra vez.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(10.dp))
        Row(modifier = Modifier.horizontalScrollSimples(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            dados.filhos_ativos.forEach { f ->
                FilterChip(
                    selected = filhoEfetivo == f.id,
                    onClick = remember(f) {
                        {
                            // Switching child empties the month list, so months picked for one
                            // child are never sent under another child's id.
                            filhoAdiantado.value = f.id
                            mesesEscolhidos.value = emptyList()
                        }
                    },
                    label = { Text(f.nome) }
                )
            }
        }

        Spacer(modifier = Modifier.height(10.dp))
        // With no payable months the picker is replaced by a notice, and the button stays disabled
        // because mesesEscolhidos is empty.
        if (listaMeses.isEmpty()) {
            Text("Não há meses disponíveis para este filho.", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        } else {
            // The picker reads the current selection and writes every change back through aoMudar.
            // The response's max_meses is passed on as maximo.
            SeletorDeMesesPagaveis(
                meses = listaMeses,
                valorMensal = filhoMeses?.valor_mensal,
                selecionados = mesesEscolhidos.value,
                maximo = dados.max_meses,
                aoMudar = remember { { mesesEscolhidos.value = it } }
            )
        }

        Spacer(modifier = Modifier.height(10.dp))
        // Enabled only when no generation is running, a child is in effect and at least one month
        // is chosen, so a second tap cannot start a duplicate request.
        OutlinedButton(
            onClick = { gerarPagamentoColetivo(filhoEfetivo, escopo, repository, aGerar, erro, aviso, mesesEscolhidos, recarregar) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !aGerar.value && filhoEfetivo != null && mesesEscolhidos.value.isNotEmpty()
        ) { Text(if (aGerar.value) "A gerar..." else "Gerar mensalidades dos meses escolhidos") }
    }
}

/**
 * Gera as mensalidades adiantadas dos meses escolhidos para o filho e recarrega o ecrã, para que
 * apareçam na lista do pagamento coletivo.
 */
private fun gerarPagamentoColetivo(
    filhoEfetivo: Int?,
    escopo: CoroutineScope,
    repository: BofilRepository,
    aGerar: MutableState<Boolean>,
    erro: MutableState<String?>,
    aviso: MutableState<String?>,
    mesesEscolhidos: MutableState<List<String>>,
    recarregar: MutableIntState
) {
    // Without a child this returns before touching any state, so aGerar stays false and the button
    // stays usable.
    val alunoId = filhoEfetivo ?: return
    // The flags are set before launching, so the button shows "A gerar..." and disables at once,
    // and any old error or notice is cleared.
    aGerar.value = true
    erro.value = null
    aviso.value = null
    escopo.launch {
        // The months are read when the coroutine runs, not when the button was tapped.
        when (val r = repository.gerarAdiantadoColetivo(alunoId, mesesEscolhidos.value)) {
            is Resultado.Sucesso -> {
                aviso.value = r.dados
                mesesEscolhidos.value = emptyList()
                // Incrementing the counter, for example from 2 to 3, is the reload signal that
                // makes the newly generated fees appear in the list.
                recarregar.intValue++
            }
            is Resultado.Erro -> erro.value = r.mensagem
            is Resultado.Pendente -> erro.value = r.mensagem
        }
        aGerar.value = false
    }
}
