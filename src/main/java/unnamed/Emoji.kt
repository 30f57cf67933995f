/*
 * Reads emoji metadata from a little-endian flatbuffer and indexes it by codepoint. MetadataList
 * resolves a table's fields through its vtable and follows vector offsets. EmojiEntry uses it to
 * find one emoji's table and codepoints in the holder's list. EmojiTrie stores entries under their
 * codepoint sequence, one level per codepoint.
 */
package unnamed

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A flatbuffer table at position in buffer. */
class MetadataList(@JvmField val buffer: ByteBuffer, @JvmField val position: Int) {
    /** The offset of a field from the table's vtable, or 0 when the field is absent. */
    fun fieldOffset(vtableOffset: Int): Int {
        // A table begins with a signed distance back to its vtable.
        val vtable = position - buffer.getInt(position)
        // The vtable's first short is its own size in bytes; a field offset at or past that size
        // is absent and gives 0.
        return if (vtableOffset < buffer.getShort(vtable)) buffer.getShort(vtable + vtableOffset).toInt() else 0
    }

    /** The start of the elements of the vector at the field. */
    fun vectorStart(vtableOffset: Int): Int {
        val start = fieldOffset(vtableOffset) + position
        // The field holds an offset relative to itself; the vector it points to begins with a
        // 4-byte length, which the + 4 skips.
        return start + buffer.getInt(start) + 4
    }

    companion object {
        fun getRoot(buffer: ByteBuffer): MetadataList {
            // Sets the byte order for every later read of this buffer, since flatbuffer data is
            // little-endian.
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            return MetadataList(buffer, buffer.getInt(buffer.position()) + buffer.position())
        }
    }
}

/** The index-th emoji of the holder's metadata list. */
class EmojiEntry(@JvmField val holder: MultiRoleHolder, @JvmField val index: Int) {
    fun metadataItem(): MetadataList {
        val list = holder.primary as MetadataList
        val element = list.vectorStart(6) + index * 4
        // Each vector element is a 4-byte offset, relative to the element itself, to the emoji's
        // table.
        return MetadataList(list.buffer, element + list.buffer.getInt(element))
    }

    fun codepointAt(i: Int): Int {
        val item = metadataItem()
        return item.buffer.getInt(item.vectorStart(16) + i * 4)
    }
}

/** A trie of emoji entries by codepoint sequence. */
class EmojiTrie(size: Int) {
    @JvmField
    val children = HashMap<Int, EmojiTrie>(size)
    @JvmField
    var entry: EmojiEntry? = null

    fun put(entry: EmojiEntry, start: Int, end: Int) {
        val child = children.getOrPut(entry.codepointAt(start)) { EmojiTrie(1) }
        // end is the index of the last codepoint. For example, put(e, 0, 1) adds codepoint 0 here,
        // recurses with start 1, and adds codepoint 1 one level down. It stores e there because
        // end is no longer above start. The same sequence put twice replaces the entry.
        if (end > start) child.put(entry, start + 1, end) else child.entry = entry
    }
}
