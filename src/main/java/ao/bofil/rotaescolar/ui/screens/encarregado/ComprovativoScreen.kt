/*
 * Renders the screen where a guardian sends proof of payment for one monthly fee, leaving form
 * state and the upload to ComprovativoViewModel. A picked image is previewed from its content Uri
 * and copied into the app cache. The send button hands that cached copy to the view model,
 * together with the fee id and the raw amount string. The view model's state drives the screen:
 * the route and payment-method chips, the reference text, errors and loading all come from it.
 * Once that state carries a success message, the form is replaced by a result banner and a back
 * button.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.screens.comum.BotaoPrimario
import ao.bofil.rotaescolar.ui.screens.comum.FaixaErro
import ao.bofil.rotaescolar.ui.screens.comum.FaixaPendente
import ao.bofil.rotaescolar.ui.screens.comum.FaixaSucesso
import ao.bofil.rotaescolar.ui.screens.comum.formatarKz
import ao.bofil.rotaescolar.ui.theme.PaperDim
import ao.bofil.rotaescolar.ui.theme.Steel
import coil.compose.rememberAsyncImagePainter
import java.io.File
import java.io.FileOutputStream

/**
 * The amount arrives as a String, so it can be shown unchanged when it does not parse as a number.
 * The mensalidadeId parameter is only forwarded to the view model on send.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComprovativoScreen(
    repository: BofilRepository,
    mensalidadeId: Int,
    valor: String,
    aoVoltar: () -> Unit,
) {
    // CHAVE: um ViewModel dedicado ao envio do comprovativo
    val viewModel: ComprovativoViewModel = viewModel(
        factory = ComprovativoViewModel.Factory(repository)
    )
    // Collecting the StateFlow as Compose state makes every change from the view model recompose
    // this screen. Those changes include chip selection, typed reference, loading, error and
    // success.
    val estado by viewModel.estado.collectAsState()
    val context = LocalContext.current

    // Uri local da imagem para pré-visualização
    var imagemUri by remember { mutableStateOf<Uri?>(null) }
    // This holds the cache copy that gets uploaded, while imagemUri only feeds the preview. Both
    // are remembered locally rather than kept in the view model, and both stay null until the
    // first pick.
    var ficheiroSelecionado by remember { mutableStateOf<File?>(null) }

    // CHAVE: seletor de ficheiros do sistema; a imagem escolhida é copiada para a cache
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // The preview Uri is set before the copy runs, so the box shows the chosen image
            // straight from the content provider.
            imagemUri = it
            // The timestamp gives each pick its own file name in the cache directory. A later pick
            // writes a new file and replaces the reference instead of overwriting the earlier
            // copy.
            val ficheiroTemp = File(context.cacheDir, "comprovativo_${System.currentTimeMillis()}.jpg")
            // Both use blocks close their streams even if copyTo throws. The input is read through
            // the ContentResolver because the returned Uri is usually a content Uri, not a file
            // path.
            context.contentResolver.openInputStream(it)?.use { input ->
                FileOutputStream(ficheiroTemp).use { output ->
                    input.copyTo(output)
                }
            }
            ficheiroSelecionado = ficheiroTemp
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Enviar Comprovativo") },
                navigationIcon = {
                    IconButton(onClick = aoVoltar) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp)
        ) {
            // A non-null success message switches the whole body from the form to the result view,
            // so the form fields are no longer composed.
            if (estado.sucesso != null) {
                // The pendenteLocal flag picks the pending banner. Otherwise the success banner is
                // shown together with the confirmation notice.
                if (estado.pendenteLocal) {
                    FaixaPendente(estado.sucesso!!, modifier = Modifier.padding(bottom = 16.dp))
                } else {
                    FaixaSucesso(estado.sucesso!!, modifier = Modifier.padding(bottom = 16.dp))
                    Text(
                        text = "A nossa equipa vai confirmar o pagamento em até 72 horas úteis. " +
                            "Vai receber uma notificação assim que for validado.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(20.dp))
                BotaoPrimario("Voltar", onClick = aoVoltar)
            } else {
                // Seleção do trajeto — altera o valor mostrado abaixo para refletir
                // a cobrança real (metade do valor completo em caso de Só Ida/Só Volta).
                val valorNum = valor.toDoubleOrNull()
                // Any route other than "ida_volta" halves the parsed amount. For example, valor
                // "8000" with "ida" selected shows 4000.0, while "ida_volta" shows 8000.0. If
                // valor does not parse, valorNum is null and no halving happens.
                val valorMostrado = if (valorNum != null && estado.tipoTrajeto != "ida_volta") {
                    valorNum / 2
                } else {
                    valorNum
                }

                // When valorMostrado is null, the elvis falls back to the raw valor string, so an
                // unparseable amount is still displayed as received.
                Text(
                    text = "Valor a confirmar: Kz ${valorMostrado?.let { formatarKz(it) } ?: valor}",
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(20.dp))

                // Área de imagem / escolher foto
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .border(1.dp, Steel, RoundedCornerShape(14.dp))
                        .background(PaperDim, RoundedCornerShape(14.dp))
                        .clickableSimples { launcher.launch("image/*") },
                    contentAlignment = Alignment.Center
                ) {
                    // Coil loads the picked Uri asynchronously. Crop fills the 200dp box without
                    // distortion, trimming whatever overflows.
                    if (imagemUri != null) {
                        Image(
                            painter = rememberAsyncImagePainter(imagemUri),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Default.CloudUpload,
                                contentDescription = null,
                                modifier = Modifier.size(40.dp),
                                tint = Color.Gray,
                            )
                            Spacer(Modifier.height(8.dp))
                            Text("Toque para escolher a foto do comprovativo", color = Color.Gray)
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))

                // Seletor de trajeto
                Text("Trajeto a pagar", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The first string of each pair is the key stored in the view model and
                    // compared for selection. The "ida_volta" key must match the literal used in
                    // the halving check above.
                    listOf(
                        "ida_volta" to "Ida e Volta",
                        "ida" to "Só Ida",
                        "volta" to "Só Volta",
                    ).forEach { (valorOpc, rotulo) ->
                        FilterChip(
                            selected = estado.tipoTrajeto == valorOpc,
                            onClick = { viewModel.onTipoTrajetoChange(valorOpc) },
                            label = { Text(rotulo) },
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                }
                // The halving is only reflected in the displayed amount here. The unhalved valor
                // string is what enviar receives.
                Text(
                    text = "Só Ida ou Só Volta cobra metade do valor. Se o trajeto já foi " +
                        "definido na inscrição, será mantido.",
                    modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodySmall,
                )

                // Método de pagamento
                Text("Método de Pagamento", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                // Same chip pattern as the route selector: selection is true only for the key
                // equal to estado.metodo, and a tap sends that key to the view model.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The loop variable is metodoOpc, which leaves the screen parameter valor visible
                    // inside this lambda.
                    listOf(
                        "transferencia" to "Transferência",
                        "multicaixa" to "Multicaixa",
                        "numerario" to "Numerário",
                    ).forEach { (metodoOpc, rotulo) ->
                        FilterChip(
                            selected = estado.metodo == metodoOpc,
                            onClick = { viewModel.onMetodoChange(metodoOpc) },
                            label = { Text(rotulo) },
                            modifier = Modifier.padding(end = 8.dp)
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))

                // Referência opcional
                OutlinedTextField(
                    value = estado.referencia,
                    onValueChange = viewModel::onReferenciaChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Referência bancária (opcional)") },
                    singleLine = true,
                )

                Spacer(Modifier.height(20.dp))
                // An error from the view model appears just above the send button and disappears
                // when the state's erro returns to null.
                estado.erro?.let {
                    FaixaErro(it, modifier = Modifier.padding(bottom = 14.dp))
                }
                // The click sends the cache file, which is still null if no image was picked,
                // along with the original amount string. Any validation is left to the view model.
                // The carregando flag comes from the view model state.
                BotaoPrimario(
                    texto = "Enviar Comprovativo",
                    carregando = estado.carregando,
                    onClick = {
                        viewModel.enviar(mensalidadeId, ficheiroSelecionado, valor)
                    }
                )
            }
        }
    }
}

// Clique simples com as opções por omissão
private fun Modifier.clickableSimples(onClick: () -> Unit): Modifier =
    this.then(Modifier.clickable(onClick = onClick))
