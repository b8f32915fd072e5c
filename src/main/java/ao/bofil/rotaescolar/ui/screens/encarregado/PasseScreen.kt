/*
 * Shows a student's digital pass for a given student id. The screen gets a view model built from
 * the repository and starts loading whenever the id changes. It then chooses between a loading
 * view, an error text and the pass content, based on three collected states. The pass content
 * draws a dark card with the QR image, the student name and a state badge. The QR image arrives as
 * an SVG data URI and is shown in a WebView, wrapped in a small HTML page.
 */
package ao.bofil.rotaescolar.ui.screens.encarregado

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import ao.bofil.rotaescolar.data.model.Passe
import ao.bofil.rotaescolar.data.repository.BofilRepository
import ao.bofil.rotaescolar.ui.screens.comum.CarregandoTelaCompleta
import ao.bofil.rotaescolar.ui.screens.comum.EstadoBadge
import ao.bofil.rotaescolar.ui.theme.Ink
import ao.bofil.rotaescolar.ui.theme.PaperDim

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PasseScreen(
    repository: BofilRepository,
    alunoId: Int,
    alunoNome: String,
    aoVoltar: () -> Unit,
) {
    // The factory is only used when no view model exists yet for the current owner, so
    // recompositions reuse the same instance and its loaded state.
    val viewModel: PasseViewModel = viewModel(factory = PasseViewModel.Factory(repository))
    val passe by viewModel.passe.collectAsState()
    val carregando by viewModel.carregando.collectAsState()
    val erro by viewModel.erro.collectAsState()

    // Keyed on alunoId, so carregar runs on first composition and again only when the id changes;
    // a change cancels the previous effect's coroutine.
    LaunchedEffect(alunoId) {
        viewModel.carregar(alunoId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Passe Digital", fontWeight = FontWeight.Black) },
                navigationIcon = {
                    IconButton(onClick = aoVoltar) {
                        Text("←", style = MaterialTheme.typography.headlineSmall)
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(PaperDim)) {
            // The order sets priority: while carregando is true, any error or earlier pass stays
            // hidden, and an error hides the pass. If nothing is loading, erro is null and passe
            // is null, the box stays empty.
            when {
                carregando -> CarregandoTelaCompleta()
                erro != null -> Box(
                    Modifier.fillMaxSize().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // erro is a delegated property and cannot be smart-cast, so the elvis supplies
                    // a String type even though the branch already excludes null.
                    Text(erro ?: "", color = Color.Gray, textAlign = TextAlign.Center)
                }
                // For the same reason as erro, passe needs !! here; the branch guard has already
                // checked that it is non-null.
                passe != null -> ConteudoPasse(alunoNome, passe!!)
            }
        }
    }
}

@Composable
private fun ConteudoPasse(alunoNome: String, passe: Passe) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(8.dp))

        // Cartão com QR Code
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = Ink,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("BOFIL-ROTA ESCOLAR", color = Color.White, fontWeight = FontWeight.Black)
                Text("Passe Digital do Aluno", color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(20.dp))

                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                ) {
                    // The 12.dp padding sits inside the 220.dp size, so the WebView gets 220 -
                    // 2×12 = 196.dp per side.
                    QrCodeSvgView(passe.qr_svg_base64, Modifier.size(220.dp).padding(12.dp))
                }

                Spacer(Modifier.height(20.dp))
                Text(alunoNome, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                EstadoBadge(passe.estado)
            }
        }

        Spacer(Modifier.height(20.dp))
        Text(
            "Mostre este QR Code ao Assistente de Transporte no momento do embarque e do desembarque.",
            color = Color.Gray,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Renderiza o SVG em data URI numa WebView. */
@Composable
private fun QrCodeSvgView(dataUriSvg: String, modifier: Modifier = Modifier) {
    // factory creates the WebView once; update runs on the first composition and again when
    // dataUriSvg changes, reloading the whole page each time.
    AndroidView(
        factory = { context -> WebView(context) },
        modifier = modifier,
        update = { webView ->
            // Escapa o valor para não quebrar o atributo src
            val srcSeguro = dataUriSvg.replace("&", "&amp;").replace("\"", "&quot;")
            val html = "<html><body style='margin:0;padding:0;'><img src=\"" + srcSeguro +
                "\" style=\"width:100%;height:100%;\"/></body></html>"
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        },
    )
}
