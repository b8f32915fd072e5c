// Arranque da app nesta máquina (não é um teste): lança o servidor de substituição da API
// (ServidorApi), o Keystore de substituição e o MainActivity sob Robolectric, com internet, e
// guarda o que o primeiro ecrã mostra em target/arranque.png.
// Corre com: mvn -ntp test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false
package ao.bofil.rotaescolar.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import ao.bofil.rotaescolar.AppNoServidor
import ao.bofil.rotaescolar.regraDaApp
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    private val app = AppNoServidor()
    private val regra = regraDaApp()
    @get:Rule val cadeia: RuleChain = RuleChain.outerRule(app).around(regra)

    @Test fun arrancar() {
        regra.waitForIdle()
        val vista = regra.activity.window.decorView
        val imagem = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagem))
        val destino = File("target/arranque.png")
        destino.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Servidor em ${app.servidor.urlBase()}; primeiro ecrã guardado em ${destino.absolutePath}")
    }
}
