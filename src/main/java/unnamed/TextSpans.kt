/*
 * Describes a typed start-to-end span of text; the locale subtype fixes its type to LOCALE and
 * adds a language tag.
 */
package unnamed

open class TextSpanInfo(@JvmField val type: Type, @JvmField val start: Int, @JvmField val end: Int) {
    enum class Type { VERBATIM, LOCALE, OTHER }
}

class LocaleTextSpan(start: Int, end: Int, @JvmField val languageTag: String) : TextSpanInfo(Type.LOCALE, start, end)
