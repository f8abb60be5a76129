package co.welriro.browser.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import co.welriro.browser.R

/**
 * Codepoint constants for the Font Awesome Free glyphs we use. Glyphs live in the font's
 * Private Use Area, so they can't be typed literally. Each is rendered with `Text("\u{hex}",
 * fontFamily = Fa.solid)` — CSS `fa-*` class ↔ hex below.
 */
object Fa {
    /**
     * Each constant is only a codepoint. The icon it draws depends on the family passed alongside
     * it, and a codepoint missing from that font won't show a Font Awesome icon. Every constant
     * below is listed under a solid-style class.
     */
    val solid: FontFamily = FontFamily(Font(R.font.fa_solid))
    /**
     * Outline style of the same codepoints. Use it with a constant only when the regular font also
     * contains that glyph.
     */
    val regular: FontFamily = FontFamily(Font(R.font.fa_regular))
    /**
     * Logo glyphs live only in this font. None of the constants below come from it, so pairing
     * them with this family won't draw the intended icons.
     */
    val brands: FontFamily = FontFamily(Font(R.font.fa_brands))

    // — UI, solid —
    const val bars = "\uf0c9"          // fa-bars
    const val xmark = "\uf00d"         // fa-xmark
    const val plus = "\uf067"          // fa-plus
    const val chevronDown = "\uf078"   // fa-chevron-down
    const val chevronRight = "\uf054"  // fa-chevron-right
    const val arrowLeft = "\uf060"     // fa-arrow-left
    const val arrowRight = "\uf061"    // fa-arrow-right
    const val arrowsRotate = "\uf021"  // fa-arrows-rotate
    const val trash = "\uf1f8"         // fa-trash
    const val copy = "\uf0c5"          // fa-copy
    const val link = "\uf0c1"          // fa-link
    const val shareNodes = "\uf1e0"    // fa-share-nodes
    const val download = "\uf019"      // fa-download
    /**
     * Named for its role, not its class; look the icon up by the trailing fa-clock-rotate-left.
     */
    const val history = "\uf1da"       // fa-clock-rotate-left
    const val bookmark = "\uf02e"      // fa-bookmark
    const val gear = "\uf013"          // fa-gear
    const val globe = "\uf0ac"         // fa-globe
    const val star = "\uf005"          // fa-star
    const val clock = "\uf017"         // fa-clock
    const val rotate = "\uf2f1"        // fa-rotate
    const val rotateRight = "\uf2f9"   // fa-rotate-right
    const val windowRestore = "\uf2d2" // fa-window-restore
    /**
     * Named for its role, not its class; look the icon up by fa-arrow-up-right-from-square.
     */
    const val external = "\uf08e"      // fa-arrow-up-right-from-square
    const val powerOff = "\uf011"      // fa-power-off

    // — theme / system —
    const val sliders = "\uf1de"       // fa-sliders
    const val circleCheck = "\uf058"   // fa-circle-check
    const val bell = "\uf0f3"          // fa-bell
    const val shield = "\uf3ed"        // fa-shield-halved
    const val bug = "\uf188"           // fa-bug
    const val lifeRing = "\uf1cd"      // fa-life-ring
    const val eye = "\uf06e"           // fa-eye
    const val eyeSlash = "\uf070"      // fa-eye-slash
    const val lock = "\uf023"          // fa-lock

    // — permissions / cards / wizard —
    const val expand = "\uf065"        // fa-expand
    const val search = "\uf002"        // fa-magnifying-glass
    const val grid = "\uf58d"          // fa-grip
    const val handPointer = "\uf25a"   // fa-hand-pointer
    const val check = "\uf00c"         // fa-check
    const val info = "\uf05a"          // fa-circle-info
    const val circleXmark = "\uf057"   // fa-circle-xmark
    const val circlePlus = "\uf055"    // fa-circle-plus
    const val play = "\uf04b"          // fa-play
    const val stop = "\uf04d"          // fa-stop
    const val pen = "\uf304"           // fa-pen
    const val warning = "\uf071"       // fa-triangle-exclamation
    const val userSecret = "\uf21b"    // fa-user-secret
    const val laptop = "\uf109"        // fa-laptop
    const val mobile = "\uf3cf"        // fa-mobile-screen-button
    const val ban = "\uf05e"           // fa-ban
    const val compress = "\uf066"      // fa-compress
    const val user = "\uf007"          // fa-user
    const val handshake = "\uf2b5"     // fa-handshake

    // — empty state —
    const val desktop = "\uf390"       // fa-desktop
    const val list = "\uf03a"          // fa-list

    // — nav / status —
    const val house = "\uf015"         // fa-house
    const val folder = "\uf07b"        // fa-folder
    const val fileLines = "\uf15c"     // fa-file-lines
    const val wifi = "\uf1eb"          // fa-wifi
    const val ellipsisV = "\uf142"     // fa-ellipsis-vertical
    const val circleDot = "\uf192"     // fa-circle-dot
    const val circle = "\uf111"        // fa-circle
    const val paperPlane = "\uf1d8"    // fa-paper-plane
    const val cloud = "\uf0c2"         // fa-cloud
    const val signal = "\uf012"        // fa-signal
    const val layerGroup = "\uf5fd"    // fa-layer-group
    const val toggleOn = "\uf205"      // fa-toggle-on
    const val toggleOff = "\uf204"     // fa-toggle-off
    /**
     * Same codepoint as tv, so these two names always draw one identical glyph.
     */
    const val display = "\uf26c"       // fa-display
    const val keyboard = "\uf11c"      // fa-keyboard
    /**
     * Same codepoint as display; changing either value separates them.
     */
    const val tv = "\uf26c"            // fa-tv
    const val tablet = "\uf3fa"        // fa-tablet-screen-button
    const val squareFull = "\uf45c"    // fa-square-full
    const val cloudDown = "\uf0ed"     // fa-cloud-arrow-down
}
