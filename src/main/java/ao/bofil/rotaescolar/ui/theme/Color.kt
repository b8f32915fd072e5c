package ao.bofil.rotaescolar.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta da app: vermelho como acento, preto/grafite como base,
// tons de aco e claros quentes.
val Ink = Color(0xFF16181D)            // fundo escuro principal
val InkSoft = Color(0xFF2B2E37)        // superficies em modo escuro
/**
 * Light-mode primary; dark mode uses RedBright instead.
 */
val BofilRed = Color(0xFFC41230)       // vermelho (acento primario)
/**
 * Darker red, used as the light-mode error colour.
 */
val RedDeep = Color(0xFF7A0E22)        // cor de erro no modo claro
val RedBright = Color(0xFFE31837)      // vermelho mais claro para o modo escuro
val Paper = Color(0xFFFAF8F5)          // branco quente
val PaperDim = Color(0xFFF1EEE8)       // cinza claro
val Steel = Color(0xFF8B92A0)          // cinza aco
val SteelLight = Color(0xFFE4E6EA)     // cor secundaria em modo escuro
val GreenTrust = Color(0xFF1F7A4D)     // cor terciaria
val AmberWarn = Color(0xFFB8860B)      // avisos
