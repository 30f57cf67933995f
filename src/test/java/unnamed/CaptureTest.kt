/*
 * Exercises MultiRoleHolder as a capture pipeline set up from CameraOptions. It builds a
 * CaptureNode in quaternary and a CaptureNodeHolder in secondary with one or two image readers,
 * and the tests compare the node's output formats with the readers' image formats. captureAndBind
 * draws a frame into a reader's surface and checks that the node got an image. It then binds the
 * surfaces and checks that the readers close only after the main looper runs. formats walks a
 * table of option sets. errors checks the exceptions and error logs for bad options, and for
 * building off the main thread.
 */
package unnamed

import android.os.Looper
import android.util.Size
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.CameraOptions.Companion.OPTION_BUFFER_FORMAT as BUF
import unnamed.CameraOptions.Companion.OPTION_INPUT_FORMAT as IN
import unnamed.ImageOutputOptions.OPTION_OUTPUT_FORMAT as OUT
import unnamed.ImageOutputOptions.OPTION_SECONDARY_FORMAT_MODE as TWO

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val size = Size(8, 8)
    /**
     * Every option set gets a no-op unpacker under OPTION_UNPACKER, since errors shows that
     * construction fails without one. Extra pairs come after it in mapOf, so on a key clash they
     * would replace it.
     */
    private fun opts(vararg o: Pair<String, Any?>) =
        CameraOptions(mapOf(ImplementationOptions.OPTION_UNPACKER to OptionUnpacker { _, _ -> }, *o))
    /**
     * Runs the main looper's queued work. Both the image check and the closed-reader check only
     * pass after an idle().
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Lists the primary reader, then the secondary one, skipping any that is null. Each is
     * unwrapped to the ImageReaderSource it holds.
     */
    private fun readers(h: MultiRoleHolder) = (h.secondary as CaptureNodeHolder)
        .let { listOfNotNull(it.primaryReader, it.secondaryReader) }.map { it.reader }
    /**
     * Node formats, then reader formats, as one string such as "[32, 256] [256, 32]", so each case
     * needs only one assertEquals.
     */
    private fun fmts(h: MultiRoleHolder) =
        "${(h.quaternary as CaptureNode).outputFormats} ${readers(h).map { it.imageReader.imageFormat }}"
    /**
     * A reader counts as closed when acquireLatestImage throws. An open reader with no image does
     * not fail here.
     */
    private fun closed(r: ImageReaderSource) = runCatching { r.imageReader.acquireLatestImage() }.isFailure

    @Test
    fun captureAndBind() {
        // Secondary format mode 1 gives two node output formats and two readers. The readers'
        // formats come in the reverse order of the node's, as the next line shows.
        val h = MultiRoleHolder(opts(TWO to 1), size, null, false)
        val n = h.quaternary as CaptureNode
        val rs = readers(h)
        assertEquals("[32, 256] [256, 32]", fmts(h))
        // Posts one drawn frame to the second reader, the one with format 32, so the node holds an
        // image once the looper has run.
        rs[1].surface!!.run { unlockCanvasAndPost(lockCanvas(null)) }
        idle()
        assertNotNull(n.image)
        // A postview surface is set by hand before binding, so that its termination future is
        // checked too.
        n.postviewSurface = CaptureSurface(null, size, 256)
        h.bindSurfaces()
        // Binding completes the termination future of every surface, including the one set by
        // hand.
        assertTrue(listOf(n.primarySurface, n.secondarySurface, n.postviewSurface).all { it!!.terminationFuture.isDone })
        // Right after binding the readers are still open; they close only once the queued
        // main-looper work runs.
        assertFalse(rs.any(::closed))
        idle()
        assertTrue(rs.all(::closed))
    }

    @Test
    fun formats() {
        // options, wrapped, "node formats, reader formats, wrapped"
        listOf(
            Triple(opts(IN to 35, OUT to 35), false, "[256] [35] false"),
            Triple(opts(BUF to 34, OUT to 32), false, "[34] [256] false"),
            Triple(opts(OUT to 4101), false, "[4101] [256] false"),
            Triple(opts(OUT to 32), false, "[32] [256] false"),
            Triple(opts(TWO to 1), true, "[32, 256] [256] true"),
        ).forEach { (o, wrapped, want) ->
            val h = MultiRoleHolder(o, size, null, wrapped)
            val n = h.quaternary as CaptureNode
            // The last field is true only when the first reader is a TaggedWrapper with tag 26,
            // which happens only in the row built with wrapped set.
            assertEquals(want, "${fmts(h)} ${(readers(h)[0] as? TaggedWrapper)?.tag == 26}")
            // Before bindSurfaces, every row has a primary surface and no secondary one, even the
            // row with two node formats.
            assertTrue(n.primarySurface != null && n.secondarySurface == null)
        }
    }

    @Test
    fun errors() {
        // A target name without an unpacker, an empty option map, and an unsupported processor
        // value each make construction throw NullPointerException.
        listOf(CameraOptions(mapOf(TargetOptions.OPTION_TARGET_NAME to "cam")), CameraOptions(emptyMap()),
            opts(CameraOptions.OPTION_UNSUPPORTED_PROCESSOR to 1)).forEach {
            assertThrows(NullPointerException::class.java) { MultiRoleHolder(it, size, null, false) }
        }
        // Each failure logs one message that the filter on type 6 picks up. The unpacker message
        // names the target name, or the options' string form when there is none.
        assertEquals(listOf("Implementation is missing option unpacker for cam",
            "Implementation is missing option unpacker for CameraOptions{}",
            "Unsupported capture processor option"), ShadowLog.getLogs().filter { it.type == 6 }.map { it.msg })
        var e: Throwable? = null
        // Building on a new thread instead of the test's main thread is rejected with
        // IllegalStateException.
        Thread { e = runCatching { MultiRoleHolder(opts(), size, null, false) }.exceptionOrNull() }.apply { start(); join() }
        assertTrue(e is IllegalStateException)
    }
}
