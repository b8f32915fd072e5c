/*
 * Opens a WhatsApp chat with the support number through a wa.me link with the message prefilled,
 * and quietly ignores any failure to launch it.
 */
package ao.bofil.rotaescolar.util

import android.content.Context
import android.content.Intent
import android.net.Uri

private const val NUMERO_SUPORTE_WHATSAPP = "244900000000"

fun abrirSuporteWhatsApp(
    context: Context,
    mensagem: String = "Olá! Preciso de ajuda com o aplicativo Exemplo-Rota Escolar."
) {
    // Encoding keeps spaces and accents in the message from breaking the link's query string.
    val texto = Uri.encode(mensagem)
    val intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://wa.me/$NUMERO_SUPORTE_WHATSAPP?text=$texto")
    ).apply {
        // Starting an activity from a non-Activity context requires this flag.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        // Ignore silently
    }
}
