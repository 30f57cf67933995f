/*
 * Sets up the parts of an image capture: option maps that answer lookups with defaults, executors
 * for background and main-thread work, device quirks, and a CaptureNode that holds the surfaces
 * and the newest image. Images reach the node through ImageAvailableListener. An ImageReaderSource
 * runs that listener on the executor it is given, and the listener takes the latest image from the
 * reader. The node then closes the image it held before. Closing a CaptureSurface completes its
 * termination future, and ReaderReleaser is the Runnable that closes the reader of a ReaderHolder.
 */
package unnamed

import android.graphics.ImageFormat
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

/** An option map; retrieveOption gives the default for a key it does not hold. */
class CameraOptions(private val options: Map<String, Any?>) {
    /**
     * Uses containsKey rather than a null check, so a key stored with a null value gives null, not
     * the default.
     */
    fun retrieveOption(key: String, default: Any?): Any? = if (options.containsKey(key)) options[key] else default

    /**
     * Defaults to ImageFormat.JPEG when the key is absent; a stored value that is not an Int makes
     * the cast throw ClassCastException.
     */
    fun getInputFormat(): Int = retrieveOption(OPTION_INPUT_FORMAT, ImageFormat.JPEG) as Int

    override fun toString() = "CameraOptions$options"

    companion object {
        const val OPTION_INPUT_FORMAT = "camera.inputFormat"
        const val OPTION_BUFFER_FORMAT = "camera.bufferFormat"
        const val OPTION_UNSUPPORTED_PROCESSOR = "camera.unsupportedProcessor"
    }
}

object ImplementationOptions {
    const val OPTION_UNPACKER = "implementation.unpacker"
}

object TargetOptions {
    const val OPTION_TARGET_NAME = "target.name"
}

object IoOptions {
    const val OPTION_IO_EXECUTOR = "io.executor"
}

object ImageOutputOptions {
    const val OPTION_SECONDARY_FORMAT_MODE = "output.secondaryFormatMode"
    const val OPTION_OUTPUT_FORMAT = "output.format"
}

/** Copies what the capture needs from the options into the builder; the caller hands it in. */
fun interface OptionUnpacker {
    fun unpack(options: CameraOptions, builder: OptionsBuilder)
}

class OptionsBuilder {
    @JvmField
    val options = HashMap<String, Any?>()

    /**
     * Copies the map, so later puts into options leave a CameraOptions that is already built
     * unchanged.
     */
    fun build() = CameraOptions(HashMap(options))
}

object Schedulers {
    /**
     * Tasks run on the shared thread pool of the kotlinx IO dispatcher.
     */
    fun defaultExecutor(): Executor = Dispatchers.IO.asExecutor()

    /**
     * Builds a new main-looper Handler for each task; post queues the task to run on the main
     * thread.
     */
    fun mainExecutor() = Executor { Handler(Looper.getMainLooper()).post(it) }
}

/** The quirk instances that apply to this device. */
class Quirks(private val quirks: List<Any>) {
    /**
     * Matches subclasses too, through isInstance, and gives the first match in list order, or null
     * when nothing matches.
     */
    fun get(type: Class<*>): Any? = quirks.firstOrNull(type::isInstance)

    fun contains(type: Class<*>) = get(type) != null
}

object DeviceQuirks {
    // No camera quirk is known for the host this library runs on.
    @JvmField
    val QUIRKS = Quirks(emptyList())
}

class QuirkHolder {
    @JvmField
    var quirks: Quirks? = null
    @JvmField
    var hasIncorrectJpegMetadataQuirk = false
}

class LowMemoryWorkaround(@JvmField val executor: Executor?)

class CaptureNodeHolder(@JvmField val tag: Int) {
    @JvmField
    var captureNode: CaptureNode? = null
    @JvmField
    var primaryReader: ReaderHolder? = null
    @JvmField
    var secondaryReader: ReaderHolder? = null
}

class CaptureNodeCallback(@JvmField val holder: CaptureNodeHolder, @JvmField val tag: Int)

class CallbackSlot {
    @JvmField
    var callback: CaptureNodeCallback? = null
}

class CaptureNode(
    @JvmField val size: Size,
    @JvmField val inputFormat: Int,
    @JvmField val outputFormats: List<Int>,
    @JvmField val wrapped: Boolean,
    @JvmField val primaryCallback: CallbackSlot,
    @JvmField val secondaryCallback: CallbackSlot,
) {
    @JvmField
    var primarySurface: CaptureSurface? = null
    @JvmField
    var secondarySurface: CaptureSurface? = null
    @JvmField
    var postviewSurface: CaptureSurface? = null
    @JvmField
    var image: Image? = null

    /** Keeps the newest image and closes the one it replaces. */
    fun onImage(newImage: Image) {
        // Closing the replaced image hands its buffer back to the reader; a reader holding
        // maxImages open images cannot acquire another.
        image?.close()
        image = newImage
    }
}

class ReaderCallbacks

object CallbackChains {
    fun register(callbacks: ReaderCallbacks, chain: MutableList<ReaderCallbacks>) = chain.add(callbacks)
}

/** A source of images over an android.media.ImageReader. */
interface ImageReaderSource : AutoCloseable {
    val imageReader: ImageReader

    /**
     * Asked of the reader on each access, not cached.
     */
    val surface: Surface?
        get() = imageReader.surface

    /**
     * The reader's own callback only hands the reader to the executor, where onImageAvailable
     * runs. With a null handler, ImageReader calls back on the calling thread's Looper, so this
     * must be called on a thread that has one.
     */
    fun setOnImageAvailableListener(listener: ImageAvailableListener, executor: Executor) =
        imageReader.setOnImageAvailableListener({ reader -> executor.execute { listener.onImageAvailable(reader) } }, null)

    override fun close() = imageReader.close()
}

class SafeImageReader(width: Int, height: Int, format: Int, maxImages: Int) : ImageReaderSource {
    /**
     * Built at construction, so a new SafeImageReader already holds an open ImageReader that
     * close() releases.
     */
    override val imageReader = ImageReaders.create(width, height, format, maxImages)
    @JvmField
    val callbackChain = ArrayList<ReaderCallbacks>()
}

object ImageReaders {
    /**
     * maxImages caps how many images from this reader may be held at once.
     */
    fun create(width: Int, height: Int, format: Int, maxImages: Int): ImageReader = ImageReader.newInstance(width, height, format, maxImages)
}

/** Tags a value; with tag 26 the value is an ImageReader used as an image source. */
class TaggedWrapper(@JvmField val tag: Int, @JvmField val value: Any? = null) : ImageReaderSource {
    override val imageReader
        get() = value as ImageReader
}

class ImageAvailableListener(@JvmField val holder: CaptureNodeHolder) : ImageReader.OnImageAvailableListener {
    override fun onImageAvailable(reader: ImageReader) {
        // acquireLatestImage drops older queued images and gives null when none is ready, in which
        // case the callback does nothing.
        val image = reader.acquireLatestImage() ?: return
        // The node becomes the owner of the image and closes it when a newer one arrives.
        holder.captureNode?.onImage(image)
    }
}

/** A surface of the capture; its termination future completes once it is closed. */
class CaptureSurface(@JvmField val surface: Surface?, @JvmField val size: Size, @JvmField val format: Int) {
    @JvmField
    val terminationFuture: SettableFuture<Void?> = SettableFuture.create()

    fun close() {
        // Only the first set takes effect, so closing twice leaves the future as it already was.
        terminationFuture.set(null)
    }
}

class ReaderHolder(@JvmField val reader: ImageReaderSource)

object FutureUtils {
    /**
     * Cancelling the returned future leaves the original running, so one waiter cannot cancel it
     * for the others.
     */
    fun <T> nonCancellable(future: ListenableFuture<T>): ListenableFuture<T> = Futures.nonCancellationPropagating(future)
}

/** Closes the reader of a surface once that surface has terminated. */
class ReaderReleaser(@JvmField val holder: ReaderHolder?, @JvmField val tag: Int) : Runnable {
    override fun run() {
        // Does nothing when holder is null.
        holder?.reader?.close()
    }
}
