package ao.bofil.rotaescolar

import android.app.Application
import ao.bofil.rotaescolar.data.repository.BofilRepository

/** Cria o único [BofilRepository] da app; o MainActivity vai buscá-lo aqui. */
class BofilApplication : Application() {
    val repository: BofilRepository by lazy { BofilRepository(this) }
}
