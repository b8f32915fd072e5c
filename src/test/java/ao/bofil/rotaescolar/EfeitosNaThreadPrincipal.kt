// O construtor de TestDispatcher é interno ao kotlinx-coroutines-test, e a regra do Compose só aceita
// um TestDispatcher (tira-lhe o relógio) como dispatcher dos efeitos.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package ao.bofil.rotaescolar

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/**
 * Dispatcher dos efeitos do Compose nos testes (LaunchedEffect, rememberCoroutineScope,
 * collectAsState). O da regra por omissão deixa uma coroutine continuar na thread que a acorda (a do
 * OkHttp depois do Retrofit, a do Dispatchers.IO quando um StateFlow muda), onde o Compose perde às
 * vezes o estado escrito; este, como o do dispositivo, retoma-a sempre na thread principal.
 */
class EfeitosNaThreadPrincipal : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // Na thread principal corre já, como o UnconfinedTestDispatcher; depois de a retomar, avisa o
        // Compose do que ela escreveu, como a regra faz ao retomar uma coroutine.
        if (Looper.myLooper() == Looper.getMainLooper()) block.run()
        else Handler(Looper.getMainLooper()).post { block.run(); Snapshot.sendApplyNotifications() }
    }
}
