package work.starlings.contracts

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Transcript language tag such as `"en"`, or `"und"` when undetermined.
 * A value class bound to its String tag: same wire shape ("en"), but the type
 * keeps a language tag from being passed where anything else is expected.
 */
@JvmInline
@Serializable
public value class TranscriptLanguage(public val value: String) {
  /**
   * Returns the bare tag, so string templates and logs print "en" rather than the wrapper form.
   */
  override fun toString(): String = value

  public companion object {
    public val EN: TranscriptLanguage = TranscriptLanguage("en")
    public val PT: TranscriptLanguage = TranscriptLanguage("pt")
    public val DE: TranscriptLanguage = TranscriptLanguage("de")
    public val UND: TranscriptLanguage = TranscriptLanguage("und")

    /**
     * Tags outside this list still construct, since the constructor accepts any string.
     */
    public val known: List<TranscriptLanguage> = listOf(EN, PT, DE, UND)
  }
}
