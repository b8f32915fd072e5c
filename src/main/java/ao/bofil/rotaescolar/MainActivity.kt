/*
 * Hosts the Compose UI, taking the shared repository from the application object and handing it to
 * the root composable.
 */
package ao.bofil.rotaescolar

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ao.bofil.rotaescolar.data.repository.BofilRepository

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Throws ClassCastException if the application is not a BofilApplication.
        val repository: BofilRepository = (application as BofilApplication).repository

        setContent {
            AppContent(repository = repository)
        }
    }
}
