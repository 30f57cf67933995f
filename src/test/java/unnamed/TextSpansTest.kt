/*
 * Checks how toSpannable turns text, a language, a URL and a span list into Android spans.
 */
package unnamed

import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextSpansTest {
    @Test
    fun toSpannable() {
        val spans = listOf(
            TextSpanInfo(TextSpanInfo.Type.VERBATIM, 0, 5),
            LocaleTextSpan(6, 11, "fr"),
            TextSpanInfo(TextSpanInfo.Type.OTHER, 0, 11),
        )
        val text = MultiRoleHolder("hello world", "en", "https://example.org", spans, 0).toSpannable()!!
        val found = text.getSpans(0, 11, Any::class.java).map {
            val what = when (it) {
                is TtsSpan -> it.type
                is LocaleSpan -> it.locale!!.toLanguageTag()
                else -> (it as URLSpan).url
            }
            "$what ${text.getSpanStart(it)}..${text.getSpanEnd(it)}"
        }
        // The en span comes from the holder's language, not from the list, and covers the whole
        // text.
        assertEquals(listOf("android.type.verbatim 0..5", "fr 6..11", "https://example.org 0..11", "en 0..11"), found)
        // Null text gives no Spannable at all.
        assertNull(MultiRoleHolder(null, "en", "u", null, 0).toSpannable())
        // An empty language and URL, with no span list, leave plain text with no spans.
        assertEquals(0, MultiRoleHolder("hi", "", "", null, 0).toSpannable()!!.getSpans(0, 2, Any::class.java).size)
    }
}
