/*
 * Builds the app's Material 3 theme from the palette colors. One light and one dark color scheme
 * share the same typography. BofilRotaEscolarTheme picks a scheme by its darkTheme flag and hands
 * it to MaterialTheme, which supplies it to the wrapped content.
 */
package ao.bofil.rotaescolar.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Red primary, with Ink text on a Paper background and white surfaces; roles not set here keep the
 * library defaults.
 */
private val LightColors = lightColorScheme(
    primary = BofilRed,
    onPrimary = Color.White,
    secondary = Ink,
    onSecondary = Color.White,
    tertiary = GreenTrust,
    background = Paper,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    error = RedDeep
)

/**
 * RedBright serves as both primary and error here, so in dark mode errors share the accent color;
 * InkSoft surfaces sit a step lighter than the Ink background.
 */
private val DarkColors = darkColorScheme(
    primary = RedBright,
    onPrimary = Color.White,
    secondary = SteelLight,
    onSecondary = Ink,
    tertiary = GreenTrust,
    background = Ink,
    onBackground = Paper,
    surface = InkSoft,
    onSurface = Paper,
    error = RedBright
)

/**
 * Only five styles are overridden, from 30sp down to 14sp; every other text style keeps the
 * Material default.
 */
private val AppTypography = Typography(
    headlineLarge = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Black),
    headlineMedium = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
    bodyLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
)

@Composable
fun BofilRotaEscolarTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // darkTheme defaults to false, so a caller that omits it always gets the light scheme.
    val colors: ColorScheme = if (darkTheme) DarkColors else LightColors
    MaterialTheme(colorScheme = colors, typography = AppTypography, content = content)
}
