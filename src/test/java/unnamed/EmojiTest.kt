/*
 * Builds emoji metadata with FlatBuffers and checks how MultiRoleHolder turns it into a char array
 * of code points (secondary) and a trie keyed by code point (tertiary). A trie entry holds its
 * item's index in the metadata list. An item with no code points is rejected, and metadata without
 * a list gives an empty array.
 */
package unnamed

import com.google.flatbuffers.FlatBufferBuilder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmojiTest {
    /**
     * Each pair is an id and its code points. Each item table puts the code-point vector in field
     * 6 and the id in field 0, and the root table puts the item list in field 1.
     */
    private fun meta(vararg items: Pair<Int, IntArray>) = FlatBufferBuilder().run {
        val offsets = items.map { (id, cps) ->
            startVector(4, cps.size, 4); cps.reversed().forEach(::addInt); val v = endVector()
            startTable(7); addOffset(6, v, 0); addInt(0, id, 0); endTable()
        }.toIntArray()
        // With no items, the list vector is never created and the root field is left out, which
        // the holder reads as zero items.
        val list = if (items.isEmpty()) 0 else createVectorOfTables(offsets)
        startTable(2); if (list != 0) addOffset(1, list, 0); finish(endTable())
        MetadataList.getRoot(dataBuffer())
    }

    @Test
    fun metadata() {
        val h = MultiRoleHolder(null, meta(0x1F600 to intArrayOf(0x1F600), 0x2764 to intArrayOf(0x2764, 0xFE0F)))
        // The expected array holds the first emoji's two UTF-16 chars, then 0x2764 and a zero
        // char; 0xFE0F does not appear in it.
        assertEquals(String(Character.toChars(0x1F600)) + "\u2764\u0000", String(h.secondary as CharArray))
        val trie = (h.tertiary as EmojiTrie).children
        assertEquals(0, trie[0x1F600]!!.entry!!.index)
        // Only the node that ends a sequence holds an entry: 0x2764 on its own has none, while its
        // 0xFE0F child has index 1.
        assertNull(trie[0x2764]!!.entry)
        assertEquals(1, trie[0x2764]!!.children[0xFE0F]!!.entry!!.index)
    }

    @Test
    fun badMetadata() {
        val e = assertThrows(IllegalArgumentException::class.java) { MultiRoleHolder(null, meta(1 to intArrayOf())) }
        assertEquals("invalid metadata codepoint length", e.message)
        assertEquals(0, (MultiRoleHolder(null, meta()).secondary as CharArray).size)
    }
}
