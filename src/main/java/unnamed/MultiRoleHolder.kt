/*
 * Holds four untyped slots whose meaning depends on kind, which each constructor sets, and serves
 * many unrelated roles through them: camera capture setup and teardown, encrypted preference
 * writes and migration callbacks, remote calls packed into parcels, a fragment registry,
 * view-model lookup, action-mode wrapping, message-channel sending, per-surface resource release,
 * dependency factories and emoji metadata indexing. Each method casts the slots to the types its
 * role expects, so a method is only usable on an instance built by the matching constructor; any
 * other call fails with a cast error. The slots are public and mutable, so state passes between
 * constructor and methods, and between holders, only through them.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.graphics.ImageFormat
import android.graphics.Typeface
import android.hardware.camera2.CameraCharacteristics
import android.os.Bundle
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.ArrayMap
import android.util.Base64
import android.util.Log
import android.util.Size
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.Surface

import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.camera.core.internal.compat.quirk.LowMemoryQuirk

import io.flutter.embedding.engine.FlutterJNI

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

/**
 * The four interfaces share one object, so onSuccess, onFailure, accept and get branch on kind;
 * for example, onSuccess treats kind 9 as migration and every other kind as the single
 * encrypted-write path.
 */
class MultiRoleHolder : InstanceFactory, CompletionListener, RemoteCall, ValueSupplier {
    /**
     * Fixed at construction; some constructors set it from their argument and others from a
     * constant, and every kind-dependent method switches on it.
     */
    @JvmField
    val kind: Int
    /**
     * Slot types vary by role: a Mutex for kind 5, a key string for kind 10, an ArrayList of added
     * fragments for the fragment-registry layout.
     */
    @JvmField
    var primary: Any? = null
    @JvmField
    var secondary: Any? = null
    @JvmField
    var tertiary: Any? = null
    @JvmField
    var quaternary: Any? = null

    /**
     * Builds a capture pipeline on the main thread: options are unpacked, output formats chosen, a
     * CaptureNode created with readers and surfaces, and callbacks wired. The slots end up holding
     * the options, a CaptureNodeHolder, a QuirkHolder and the CaptureNode, which bindSurfaces
     * reads back later.
     */
    constructor(
        core: CameraOptions,
        size: Size,
        characteristics: CameraCharacteristics?,
        wrapped: Boolean
    ) {
        kind = 12
        // bindSurfaces performs the same main-thread check before it touches the holder, so
        // creation and teardown of this state stay on one thread.
        ThreadChecks.checkMainThread()
        primary = core
        // Without an unpacker the options can't be copied into the builder, so the error is logged
        // with the target name, falling back to core.toString(), and construction stops with
        // NullPointerException.
        val unpacker = core.retrieveOption(ImplementationOptions.OPTION_UNPACKER, null) as OptionUnpacker?
        if (unpacker == null) {
            Logger.errorWithText(
                "Implementation is missing option unpacker for ",
                core.retrieveOption(TargetOptions.OPTION_TARGET_NAME, core.toString()) as String?
            )
            throw NullPointerException()
        }
        val builder = OptionsBuilder()
        unpacker.unpack(core, builder)
        builder.build()
        // The checkState below requires that this new holder has neither a captureNode nor a
        // primaryReader set.
        val captureNodeHolder = CaptureNodeHolder(5)
        secondary = captureNodeHolder
        // The default executor is used when no IO executor option is set; requireNonNull then
        // rejects a null value stored under the option.
        val executor = core.retrieveOption(IoOptions.OPTION_IO_EXECUTOR, Schedulers.defaultExecutor()) as Executor?
        Objects.requireNonNull(executor)
        val quirks: Quirks = DeviceQuirks.QUIRKS
        val quirkHolder = QuirkHolder()
        // LowMemoryWorkaround is built only when the device quirk list contains LowMemoryQuirk,
        // and the instance is not kept.
        if (DeviceQuirks.QUIRKS.get(LowMemoryQuirk::class.java) != null) {
            LowMemoryWorkaround(executor)
        }
        quirkHolder.quirks = quirks
        // Stores once whether the quirk list holds IncorrectJpegMetadataQuirk, as a plain boolean
        // on the holder.
        quirkHolder.hasIncorrectJpegMetadataQuirk = quirks.contains(IncorrectJpegMetadataQuirk::class.java)
        tertiary = quirkHolder
        // Output formats requested for the capture
        val formats = ArrayList<Int>()
        var z1 = false
        // A nonzero secondary format mode yields two formats, with RAW_SENSOR first and JPEG
        // second. Later steps test formats.size > 1 to decide whether a second reader and surface
        // exist.
        if ((core.retrieveOption(ImageOutputOptions.OPTION_SECONDARY_FORMAT_MODE, 0) as Int) != 0) {
            formats.add(ImageFormat.RAW_SENSOR)
            formats.add(ImageFormat.JPEG)
        } else {
            val bufferFormat = core.retrieveOption(CameraOptions.OPTION_BUFFER_FORMAT, null) as Int?
            val format: Int
            // Fallback order: the buffer format option wins, then the output format, where only
            // JPEG_R or RAW_SENSOR are kept and any other value, or no value, becomes JPEG.
            if (bufferFormat != null) {
                format = bufferFormat
            } else {
                // For example, an output format of YUV_420_888 with no buffer format set ends with
                // formats = [JPEG].
                val outputFormat = core.retrieveOption(ImageOutputOptions.OPTION_OUTPUT_FORMAT, null) as Int?
                format = if (outputFormat != null && outputFormat == ImageFormat.JPEG_R) ImageFormat.JPEG_R
                else if (outputFormat != null && outputFormat == ImageFormat.RAW_SENSOR) ImageFormat.RAW_SENSOR else ImageFormat.JPEG
            }
            formats.add(format)
        }

        // The input format, not the formats list, is what the single-format and wrapped readers
        // below are created with.
        val inputFormat: Int = core.getInputFormat()

        // Any non-null unsupported-processor option aborts construction after reportUnsupported;
        // its value is not inspected.
        if (core.retrieveOption(CameraOptions.OPTION_UNSUPPORTED_PROCESSOR, null) != null) {
            TaskAdapter.reportUnsupported()
            throw NullPointerException()
        }

        // Both slots go into CaptureNode empty and are filled at the very end, after readers and
        // surfaces are registered on the holder.
        val primaryCallback = CallbackSlot()
        val secondaryCallback = CallbackSlot()
        val captureNode = CaptureNode(size, inputFormat, formats, wrapped, primaryCallback, secondaryCallback)
        quaternary = captureNode

        // Keeps one node per holder; running this over a holder that already has a node or a
        // primary reader fails here.
        Preconditions.checkState(
            "CaptureNode does not support recreation yet.",
            captureNodeHolder.captureNode == null && captureNodeHolder.primaryReader == null
        )

        captureNodeHolder.captureNode = captureNode

        val callbacks = ReaderCallbacks()
        val hasSecondaryFormat = formats.size > 1

        val reader: ImageReaderSource
        val readyCallback: CaptureNodeCallback
        val secondaryReader: SafeImageReader?
        if (!wrapped) {
            val jpegReader: SafeImageReader
            // With two formats the primary reader is built with JPEG and the secondary with
            // RAW_SENSOR, the reverse of the list order. Without them the reader uses the node's
            // input format.
            if (hasSecondaryFormat) {
                jpegReader = SafeImageReader(size.width, size.height, ImageFormat.JPEG, 4)
                reader = jpegReader
                // Both readers register the same callbacks object, so one ReaderCallbacks instance
                // receives events from either chain.
                CallbackChains.register(callbacks, jpegReader.callbackChain)
                secondaryReader = SafeImageReader(size.width, size.height, ImageFormat.RAW_SENSOR, 4)
                CallbackChains.register(callbacks, secondaryReader.callbackChain)
            } else {
                jpegReader = SafeImageReader(size.width, size.height, inputFormat, 4)
                reader = jpegReader
                CallbackChains.register(callbacks, jpegReader.callbackChain)
                secondaryReader = null
            }
            z1 = false
            // Mode 0 marks the unwrapped reader and 1 the wrapped one; the secondary callback slot
            // always gets mode 2 at the end.
            readyCallback = CaptureNodeCallback(captureNodeHolder, 0)
        } else {
            // With wrapped set, one reader is created and wrapped, and no secondary reader is made
            // even when two formats were requested, so the secondary surface stays unset.
            val created = ImageReaders.create(size.width, size.height, inputFormat, 4)
            reader = TaggedWrapper(26, created)
            readyCallback = CaptureNodeCallback(captureNodeHolder, 1)
            secondaryReader = null
        }

        val surface: Surface? = reader.surface
        Objects.requireNonNull(surface)
        // The primary surface is single-assignment; a second assignment on the same node would
        // fail this check.
        Preconditions.checkState("The surface is already set.", captureNode.primarySurface == null)
        captureNode.primarySurface = CaptureSurface(surface, size, inputFormat)
        captureNodeHolder.primaryReader = ReaderHolder(reader)
        // Image arrivals go to a listener over the holder, on the main executor, rather than to
        // the reader itself.
        reader.setOnImageAvailableListener(ImageAvailableListener(captureNodeHolder), Schedulers.mainExecutor())

        // secondaryReader is null in wrapped mode, so this block runs only for unwrapped capture
        // with two formats.
        if (hasSecondaryFormat && secondaryReader != null) {
            val secondarySurface: Surface? = secondaryReader.surface
            Preconditions.checkState(
                "The secondary surface is already set.",
                if (captureNode.secondarySurface == null) true else z1
            )
            captureNode.secondarySurface = CaptureSurface(secondarySurface, size, inputFormat)
            captureNodeHolder.secondaryReader = ReaderHolder(secondaryReader)
            secondaryReader.setOnImageAvailableListener(ImageAvailableListener(captureNodeHolder), Schedulers.mainExecutor())
        }

        // Callbacks are installed last, once both surfaces and readers are in place on the node
        // and holder.
        primaryCallback.callback = readyCallback
        secondaryCallback.callback = CaptureNodeCallback(captureNodeHolder, 2)
    }

    /**
     * For kind 9 this chooses between wiping storage and reporting failure; any other kind passes
     * e unchanged to the ResultCallback in tertiary.
     */
    override fun onFailure(e: Exception) {
        if (kind != 9) {
            (tertiary as ResultCallback).failure(e)
            return
        }
        val listener = secondary as CompletionListener
        Log.e("FlutterSecureStorage", "Data migration failed: ${e.message}", e)
        val storage = quaternary as SecureStorage
        // With resetOnError, deleteAll is given the listener, so the listener's outcome comes from
        // deleteAll rather than from this method.
        if (storage.options.resetOnError) {
            Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...")
            storage.deleteAll(tertiary as StateRegistry?, listener)
        } else {
            Log.e("FlutterSecureStorage", "Set resetOnError=true to automatically delete data after migration failure.")
            // The message includes the algorithm string held in primary and keeps e as the cause.
            listener.onFailure(Exception("Migration failed after algorithm change (${primary as String?}). Enable resetOnError=true or call deleteAll().", e))
        }
    }

    /**
     * Kind 9 ignores the result and reports migration success; other kinds treat result as the
     * cipher for a pending write of the value in secondary under the key in primary.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            9 -> {
                result as Void?
                Log.i("FlutterSecureStorage", "Data migration completed successfully!")
                (secondary as CompletionListener).onSuccess(null)
            }

            else -> {
                val cipher = result as StorageCipher
                val value = secondary as String?
                val key = primary as String?
                val storage = quaternary as SecureStorage
                val callback = tertiary as ResultCallback
                try {
                    val editor: SharedPreferences.Editor = storage.preferences.edit()
                    // The value is turned into bytes with SecureStorage.CHARSET, encrypted, then
                    // Base64-encoded with DEFAULT flags, which insert line breaks. A null value
                    // makes value!! throw, and the catch handles it like any other failure.
                    editor.putString(key, Base64.encodeToString(cipher.encrypt(value!!.toByteArray(SecureStorage.CHARSET)), Base64.DEFAULT))
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so success is reported before the disk write finishes.
                    editor.apply()
                    callback.success(null)
                } catch (e: Exception) {
                    // shouldRetry gets the operation name, key and error and decides whether one
                    // more identical attempt runs; if that also fails, e1 is reported, not the
                    // first error.
                    if (SecureStorage.shouldRetry(storage, "write", key, e)) {
                        try {
                            val editor: SharedPreferences.Editor = storage.preferences.edit()
                            editor.putString(key, Base64.encodeToString(cipher.encrypt(value!!.toByteArray(SecureStorage.CHARSET)), Base64.DEFAULT))
                            editor.apply()
                            callback.success(null)
                        } catch (e1: Exception) {
                            callback.failure(e1)
                        }
                    } else {
                        callback.failure(e)
                    }
                }
            }
        }
    }

    /**
     * Both branches register a ListenerBinder on the client, then send the two strings, the binder
     * and the options to the service in one parcel. source is reached only through a
     * CallbackBridge wrapped in a stub that goes into the parcel.
     */
    override fun accept(target: Any?, result: Any?) {
        val client = target as ClientImpl
        val source = result as TaskSource
        when (kind) {
            // Fields are written one by one with ParcelWriter under ids 1 and 3 to 7; field 5 is a
            // header followed by a zero long.
            24 -> {
                val bridge = CallbackBridge(22, source)
                val firstValue = primary as String?
                val secondValue = secondary as String?
                val listenerHolder = tertiary as ListenerHolder?
                val options = quaternary as RequestOptions?
                val binder = ListenerBinder(listenerHolder)
                // The binder is added to client.listeners before the parcel is built and sent.
                client.listeners.add(binder)
                val service: RemoteInterface = client.getService() as ServiceInterface
                val stub = CallbackStub(bridge)
                val parcel: Parcel = service.obtainParcel()
                parcel.writeInt(1)
                val header = ParcelWriter.beginObject(20293, parcel)
                ParcelWriter.writeBinder(parcel, 1, stub)
                ParcelWriter.writeString(parcel, 3, firstValue)
                ParcelWriter.writeString(parcel, 4, secondValue)
                ParcelWriter.writeHeader(parcel, 5, 8)
                parcel.writeLong(0L)
                ParcelWriter.writeParcelable(parcel, 6, options, 0)
                ParcelWriter.writeBinder(parcel, 7, binder)
                ParcelWriter.finishObject(header, parcel)
                service.transact(2001, parcel)
            }

            else -> {
                // Takes the same inputs as kind 24, but packs them into a RequestParcel that
                // writes itself, and transacts with 2005 instead of 2001.
                val bridge = CallbackBridge(22, source)
                val firstValue = primary as String?
                val secondValue = secondary as String?
                val listenerHolder = tertiary as ListenerHolder?
                val params = quaternary as RequestParams?
                val binder = ListenerBinder(listenerHolder)
                client.listeners.add(binder)
                val service: RemoteInterface = client.getService() as ServiceInterface
                val request = RequestParcel()
                request.callback = ResponseStub(bridge)
                request.firstValue = firstValue
                request.secondValue = secondValue
                request.listener = binder
                request.params = params
                val parcel: Parcel = service.obtainParcel()
                parcel.writeInt(1)
                request.writeToParcel(parcel, 0)
                service.transact(2005, parcel)
            }
        }
    }

    /**
     * A fragment already in the list is only logged, and its added flag is left as it was;
     * otherwise it is appended under the list's monitor and marked added.
     */
    fun addFragment(fragment: Fragment) {
        val added = primary as ArrayList<Fragment>
        if (!added.contains(fragment)) {
            synchronized(added) { added.add(fragment) }
            fragment.added = true
            return
        }
        Logger.errorWithObject("Fragment already added: ", fragment)
    }

    /**
     * Returns null when there is no text. Otherwise each span entry in quaternary is applied over
     * its own range, then a URL span from tertiary and a locale span from secondary each cover the
     * whole text.
     */
    fun toSpannable(): SpannableString? {
        if (primary == null) {
            return null
        }
        val spannable = SpannableString(primary as String)
        val list = quaternary as List<*>?
        if (list != null) {
            for (span in list as List<TextSpanInfo>) {
                // Ordinal 0 becomes a verbatim TtsSpan, ordinal 1 a LocaleSpan built from the
                // entry's language tag, and any other ordinal is skipped.
                val ordinal = span.type.ordinal
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        continue
                    }
                    val locale = Locale.forLanguageTag((span as LocaleTextSpan).languageTag)
                    spannable.setSpan(LocaleSpan(locale), span.start, span.end, 0)
                    continue
                }
                spannable.setSpan(
                    TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(),
                    span.start, span.end, 0
                )
            }
        }
        val url = tertiary as String?
        if (url != null && !url.isEmpty()) {
            spannable.setSpan(URLSpan(url), 0, (primary as String).length, 0)
        }
        val languageTag = secondary as String?
        if (languageTag != null && !languageTag.isEmpty()) {
            val locale = Locale.forLanguageTag(languageTag)
            spannable.setSpan(LocaleSpan(locale), 0, (primary as String).length, 0)
        }
        return spannable
    }

    /**
     * Tears down the node's surfaces: each present surface is closed, and when its termination
     * future completes a ReaderReleaser runs on the main executor for the matching reader.
     */
    fun bindSurfaces() {
        ThreadChecks.checkMainThread()
        val captureNodeHolder: CaptureNodeHolder = secondary as CaptureNodeHolder
        ThreadChecks.checkMainThread()
        val captureNode: CaptureNode = captureNodeHolder.captureNode as CaptureNode
        val primaryReader: ReaderHolder = captureNodeHolder.primaryReader as ReaderHolder
        val secondaryReader: ReaderHolder? = captureNodeHolder.secondaryReader

        val primarySurface = captureNode.primarySurface!!
        primarySurface.close()
        FutureUtils.nonCancellable(captureNode.primarySurface!!.terminationFuture)
            .addListener(ReaderReleaser(primaryReader, 0), Schedulers.mainExecutor())

        // The postview surface has no reader on the holder, so its releaser gets null.
        val postviewSurface = captureNode.postviewSurface
        if (postviewSurface != null) {
            postviewSurface.close()
            FutureUtils.nonCancellable(captureNode.postviewSurface!!.terminationFuture)
                .addListener(ReaderReleaser(null, 1), Schedulers.mainExecutor())
        }
        // The secondary surface is only looked at when the node lists more than one output format,
        // as in the constructor that created it.
        if (captureNode.outputFormats.size > 1) {
            val secondarySurface = captureNode.secondarySurface
            if (secondarySurface != null) {
                secondarySurface.close()
                FutureUtils.nonCancellable(captureNode.secondarySurface!!.terminationFuture)
                    .addListener(ReaderReleaser(secondaryReader, 2), Schedulers.mainExecutor())
            }
        }
        (tertiary as QuirkHolder).javaClass
    }

    /**
     * With pending init tasks, the initial state is computed under the store's coordinator lock by
     * InitLockBlock, which is given this holder. With none, readInitialState is called directly
     * with false. Either way the result goes to the cache through tryUpdate.
     */
    suspend fun resumeCoroutine() {
        val store = tertiary as PersistentStore
        val state: StoreState
        val initTasks = quaternary as List<*>?
        if (initTasks != null && !initTasks.isEmpty()) {
            val coordinator: MutableHandle = store.coordinator()
            state = coordinator.withLock(InitLockBlock(store, this, null)) as StoreState
        } else {
            state = PersistentStore.readInitialState(store, false)
        }
        store.cache.tryUpdate(state)
    }

    /**
     * A missing key and a key mapped to null both return null.
     */
    fun findFragment(who: String?): Fragment? {
        val fragmentState = (secondary as HashMap<String?, FragmentState?>).get(who)
        if (fragmentState != null) {
            return fragmentState.fragment
        }
        return null
    }

    /**
     * Searches depth first: each active fragment is checked against who, and on a mismatch its
     * child registry is searched recursively. The first hit in HashMap iteration order, which is
     * unspecified, is returned.
     */
    fun findFragmentInChildren(who: String): Fragment? {
        val collection = (secondary as HashMap<String?, FragmentState?>).values
        for (fragmentState in collection) {
            if (fragmentState != null) {
                var found: Fragment? = fragmentState.fragment
                if (who != found!!.who) {
                    found = found.childRegistry.store.findFragmentInChildren(who)
                }
                if (found != null) {
                    return found
                }
            }
        }
        return null
    }

    /**
     * Works as a factory: each kind pulls its dependencies from the four slots when called and
     * constructs a new object, so every call returns a new instance.
     */
    override fun get(): Any? {
        when (kind) {
            6 -> {
                val context = (primary as DependencyProvider).get() as Context?
                val config = (secondary as DependencyProvider).get()
                val service = (tertiary as DependencyProvider).get() as ScheduledExecutorService?
                val executor = (quaternary as DependencyProvider).get() as Executor?
                return BackgroundScheduler(context, MultiFunction(13), config as SchedulerConfig?, service)
            }

            // Builds a kind-7 holder whose slots are config, deferred provider, requester and
            // executor, the layout that findInstalledRelease and combineTasks read.
            8 -> {
                val appConfig = (primary as DependencyProvider).get() as AppConfig?
                val provider = (secondary as DependencyProvider).get() as DeferredProvider?
                val requester = (tertiary as DependencyProvider).get()
                val executor = (quaternary as ValueHolder).value as Executor?
                return MultiRoleHolder(appConfig, provider, requester as ApiRequester?, executor, 7)
            }

            // Kinds 14 and 16 call get() on nested holders, so those holders build their own
            // dependencies first.
            14 -> {
                val context = (primary as DependencyProvider).get() as Context?
                val first = (secondary as MultiRoleHolder).get()
                val second = (tertiary as MultiRoleHolder).get()
                val executor = (quaternary as DependencyProvider).get() as Executor?
                return ServiceCoordinator(context, first as MultiRoleHolder?, second as ServiceConnector?, QueueHandle(17), executor)
            }

            16 -> {
                val context = (primary as DependencyProvider).get() as Context?
                val first = (secondary as MultiRoleHolder).get()
                val executor = (tertiary as DependencyProvider).get() as Executor?
                val executor1 = (quaternary as DependencyProvider).get() as Executor?
                return ServiceConnector(context, first as MultiRoleHolder?, QueueHandle(17), executor, executor1)
            }

            else -> {
                // Other kinds build a kind-22 holder; here tertiary is a LazyValue, not a
                // DependencyProvider.
                val executor = (primary as DependencyProvider).get() as Executor?
                val firstStore = (secondary as DependencyProvider).get() as EventStore?
                val holder = (tertiary as LazyValue).get() as CaptureNodeHolder?
                val secondStore = (quaternary as DependencyProvider).get() as EventStore?
                return MultiRoleHolder(executor, firstStore, holder, secondStore, 22)
            }
        }
    }

    @Throws(TesterApiException::class)
    fun findInstalledRelease(
        installationId: String?,
        authToken: String?,
        queryName: String?,
        queryValue: String?,
    ): String {
        // With project number 123, installationId "abc", queryName "x" and queryValue "y", the
        // path is "v1alpha/projects/123/installations/abc/releases:find?x=y"; all parts are
        // appended verbatim.
        val sb = StringBuilder()
        sb.append("v1alpha")
        sb.append("/projects/")
        sb.append((primary as AppConfig).projectNumber)
        sb.append("/installations/")
        sb.append(installationId)
        sb.append("/releases:find?")
        sb.append(queryName)
        sb.append("=")
        sb.append(queryValue)
        // The response must contain a release field, otherwise getJsonString throws
        // TesterApiException.
        return getJsonString((tertiary as ApiRequester).getJson("Finding installed release", sb.toString(), authToken), "release")
    }

    /**
     * Searches by identity; on a miss a wrapper is created with the stored context and cached, so
     * repeated calls with one mode reuse one wrapper. The list only grows.
     */
    fun getWrapper(key: SupportActionMode?): ActionModeWrapper {
        val arrayList = tertiary as ArrayList<ActionModeWrapper?>
        val size: Int = arrayList.size
        for (i in 0 until size) {
            val wrapper = arrayList[i]
            if (wrapper != null && wrapper.wrappedMode === key) {
                return wrapper
            }
        }
        val wrapper1 = ActionModeWrapper(secondary as Context?, key)
        arrayList.add(wrapper1)
        return wrapper1
    }

    /**
     * Null entries, which removeActive leaves behind, are skipped.
     */
    fun getActiveFragmentStates(): ArrayList<FragmentState> {
        val collection = (secondary as HashMap<String?, FragmentState?>).values
        val arrayList = ArrayList<FragmentState>()
        for (fragmentState in collection) {
            if (fragmentState != null) {
                arrayList.add(fragmentState)
            }
        }
        return arrayList
    }

    /**
     * Unlike getActiveFragmentStates, null entries stay as nulls, so the result has as many
     * elements as the map.
     */
    fun getActiveFragments(): ArrayList<Fragment?> {
        val collection = (secondary as HashMap<String?, FragmentState?>).values
        val arrayList = ArrayList<Fragment?>()
        for (fragmentState in collection) {
            if (fragmentState != null) {
                arrayList.add(fragmentState.fragment)
                continue
            }
            arrayList.add(null)
        }
        return arrayList
    }

    /**
     * An empty list returns the shared immutable empty list; otherwise a copy is taken under the
     * list's monitor, so callers can iterate it while addFragment adds.
     */
    fun getAddedFragments(): List<Fragment?> {
        val collection = primary as ArrayList<Fragment?>
        if (collection.isEmpty()) {
            return Collections.emptyList()
        }
        return synchronized(collection) { ArrayList(collection) }
    }

    /**
     * Runs under the SyncLock. A stored entry of the requested class is returned, and re-attached
     * to the registry and lifecycle when the factory is a SavedStateFactory with a lifecycle.
     * Otherwise a new entry is created and replaces whatever was stored under name.
     */
    fun getViewModel(key: ModelClassKey, name: String?): ViewModelEntry {
        var entry: ViewModelEntry? = null
        synchronized(quaternary as SyncLock) {
            val store = primary as ViewModelStoreMap
            entry = store.models.get(name)
            if (key.isInstance(entry)) {
                val factory = secondary as ModelFactory?
                if (factory is SavedStateFactory) {
                    entry!!
                    val lifecycle = factory.lifecycle
                    if (lifecycle != null) {
                        val registry = factory.registry!!
                        LifecycleBinder.attach(entry, registry, lifecycle)
                    }
                }
                entry!!
            } else {
                val extras = MutableExtras(tertiary as CreationExtras?)
                extras.extrasMap.put(ExtrasKeys.VIEW_MODEL_KEY, name)
                val factory = secondary as ModelFactory
                // Factory methods are tried newest first: createFromKey, then createWithExtras
                // with the model class, then create; AbstractMethodError marks a factory that
                // lacks the newer method.
                try {
                    entry = factory.createFromKey(key, extras)
                } catch (e: AbstractMethodError) {
                    try {
                        val modelClass = key.modelClass!!
                        entry = factory.createWithExtras(modelClass, extras)
                    } catch (e1: AbstractMethodError) {
                        val modelClass = key.modelClass!!
                        entry = factory.create(modelClass)
                    }
                }
                // put returns the replaced entry, for example one of another class under the same
                // name, which is cleared.
                val previous = store.models.put(name, entry)
                previous?.clear()
            }
        }
        return entry!!
    }

    fun getLibraryFile(context: Context): File {
        secondary as LibraryLoader
        // On Android the mapped name is libflutter.so, inside the app's private lib directory.
        return File(context.getDir("lib", Context.MODE_PRIVATE), System.mapLibraryName("flutter"))
    }

    fun logFormatted(format: String, vararg args: Any?) {
        // Locale.US keeps number formatting independent of the device locale; the text is passed
        // on only when quaternary is set.
        val data = String.format(Locale.US, format, *args)
        if (quaternary != null) {
            FlutterJNI.a(data)
        }
    }

    /**
     * A who already mapped to a non-null state is left alone, so the first registration wins; a
     * who mapped to null is overwritten.
     */
    fun addActive(state: FragmentState) {
        val fragment: Fragment = state.fragment
        val who = fragment.who
        val active = secondary as HashMap<String?, FragmentState?>
        if (active[who] != null) {
            return
        }
        active.put(who, state)
        if (FragmentRegistry.isLoggable(Log.VERBOSE)) {
            Log.v("FragmentManager", "Added fragment to active set $fragment")
        }
    }

    /**
     * Retained fragments are removed from the view model first. The map entry is set to null, not
     * removed, and only while it still holds this exact state, so removing a stale state changes
     * nothing.
     */
    fun removeActive(state: FragmentState) {
        val active = secondary as HashMap<String?, FragmentState?>
        val fragment: Fragment = state.fragment
        if (fragment.retainInstance) {
            (quaternary as FragmentViewModel).removeRetainedFragment(fragment)
        }
        if (active[fragment.who] === state && active.put(fragment.who, null) != null &&
            FragmentRegistry.isLoggable(Log.VERBOSE)
        ) {
            Log.v("FragmentManager", "Removed fragment from active set $fragment")
        }
    }

    /**
     * The platform callback receives wrappers: the cached mode wrapper from getWrapper and a new
     * MenuItemWrapper on each call.
     */
    fun onMenuItemClicked(key: SupportActionMode?, item: MenuItem?): Boolean =
        (primary as ActionMode.Callback).onActionItemClicked(
            getWrapper(key),
            MenuItemWrapper(secondary as Context?, item as SupportMenuItem?)
        )

    /**
     * Menu wrappers are cached in the ArrayMap under the original menu, so repeated creation for
     * one menu reuses one MenuWrapper.
     */
    fun createActionMode(key: SupportActionMode?, menu: Menu?): Boolean {
        val callback: ActionMode.Callback = primary as ActionMode.Callback
        val wrapper: ActionModeWrapper = getWrapper(key)
        val menus = quaternary as ArrayMap<Any?, Any?>
        var wrappedMenu = menus.get(menu) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(secondary as Context?, menu as SupportMenu?)
            menus.put(menu, wrappedMenu)
        }
        return callback.onCreateActionMode(wrapper, wrappedMenu)
    }

    // Runs the initialization once, guarded by the lock
    suspend fun processSuspending() {
        // Checked twice: the first test skips the lock once initialized, and the second, under the
        // lock, stops a caller that waited while another caller finished.
        if ((secondary as CompletableDeferred<Unit>).isCompleted) {
            return
        }
        val lock = primary as Mutex
        lock.lock()
        try {
            if ((secondary as CompletableDeferred<Unit>).isCompleted) {
                return
            }
            // If resumeCoroutine throws, the deferred stays incomplete and the lock is still
            // released in finally, so the next call tries again.
            resumeCoroutine()
            (secondary as CompletableDeferred<Unit>).complete(Unit)
        } finally {
            lock.unlock(null)
        }
    }

    /**
     * Starts an id fetch and a listener for the service's next result, waits for both with
     * whenAll, then maps the pair through TaskAdapter(6) and BoundCallback on the executor from
     * quaternary.
     */
    fun combineTasks(request: RequestContext?): TaskHandle {
        val executor = quaternary as Executor?
        val provider = secondary as DeferredProvider
        val idTask = (provider.get() as InstallationsService).fetchId()
        val service = provider.get() as InstallationsService
        service.ensureConfigured()
        val source = TaskSource()
        val listener = IdListener(service.utils, source)
        // The listener is added under service.lock before ServiceTask is queued on the service's
        // executor.
        synchronized(service.lock) {
            service.listeners.add(listener)
        }
        val tokenTask = source.task
        service.executor.execute(ServiceTask(service, 1))
        val collection: Collection<TaskHandle>? = Arrays.asList(idTask, tokenTask)
        val combined: TaskHandleImpl
        if (collection != null && !collection.isEmpty()) {
            val all = TaskUtils.whenAll(collection)
            val continuation = IndexedContinuation(14, collection)
            combined = TaskHandleImpl()
            // The continuation is delivered on the main thread and completes combined with the
            // indexed results of both tasks.
            val continuationListener = ContinuationListener(TaskExecutors.MAIN_THREAD, continuation, combined, 0)
            all.listenerQueue.enqueue(continuationListener)
            all.flushIfComplete()
        } else {
            combined = TaskUtils.forResult(Collections.EMPTY_LIST)
        }
        return combined.continueWith(executor, TaskAdapter(6))
            .onSuccessTask(executor, BoundCallback(this, 8, request))
    }

    /**
     * The payload is encoded with the codec in tertiary and sent under the name in primary; a null
     * reply sends no reply bridge.
     */
    fun send(serializable: Serializable?, reply: Reply?) {
        (secondary as MessengerChannel).send(
            primary as String?,
            (tertiary as MessageCodec).encodeMessage(serializable),
            if (reply == null) null else ReplyBridge(this, 0, reply)
        )
    }

    fun setMessageHandler(handler: MessageHandler?) {
        val key = primary as String?
        val queue = quaternary as QueueHandle?
        val channel = secondary as MessengerChannel
        // With a queue the handler is set on that queue, otherwise directly on the channel; a null
        // handler is passed through as null.
        if (queue != null) {
            channel.setHandlerOnQueue(key, if (handler != null) HandlerBridge(this, handler, 10, false) else null, queue)
            return
        }
        channel.setHandler(key, if (handler != null) HandlerBridge(this, handler, 10, false) else null)
    }

    /**
     * A non-null bundle is stored and the previous one returned; null removes the key and returns
     * what was there, so null acts as delete.
     */
    fun swapBundle(key: String?, bundle: Bundle?): Bundle? {
        val map = tertiary as HashMap<String?, Bundle?>
        if (bundle != null) {
            return map.put(key, bundle)
        }
        return map.remove(key)
    }

    /**
     * Synchronized, so releases of the same id don't interleave. Both reader maps have the id's
     * entry closed and removed, then both descriptors of the pair are closed, ignoring IOException
     * so a failure on the first still closes the second.
     */
    @Synchronized
    fun releaseById(surfaceId: Long) {
        val readers = secondary as ArrayMap<Any?, Any?>
        CloseUtils.closeQuietly(readers.get(surfaceId) as Closeable?)
        readers.remove(surfaceId)
        CloseUtils.closeQuietly((tertiary as ArrayMap<Any?, Any?>).get(surfaceId) as Closeable?)
        (tertiary as ArrayMap<Any?, Any?>).remove(surfaceId)
        val client = (quaternary as ArrayMap<Any?, Any?>).remove(surfaceId) as DescriptorPair?
        if (client != null) {
            val descriptor: ParcelFileDescriptor? = client.inputDescriptor
            if (descriptor != null) {
                try {
                    descriptor.close()
                } catch (ignored: IOException) {
                }
            }
            val outputDescriptor: ParcelFileDescriptor? = client.outputDescriptor
            if (outputDescriptor != null) {
                try {
                    outputDescriptor.close()
                } catch (ignored: IOException) {
                }
            }
            return
        }
    }

    /**
     * Stores the slots as given; get() uses it to build kind-7 and kind-22 holders.
     */
    constructor(primary: Any?, secondary: Any?, tertiary: Any?, quaternary: Any?, kind: Int) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
        this.tertiary = tertiary
        this.quaternary = quaternary
    }

    /**
     * client is not stored; the slot layout is what accept reads for both of its branches.
     */
    constructor(client: ApiClient?, firstValue: String?, secondValue: String?, listenerHolder: ListenerHolder?, options: ApiRequestBase?, kind: Int) {
        this.kind = kind
        primary = firstValue
        secondary = secondValue
        tertiary = listenerHolder
        quaternary = options
    }

    /**
     * The channel's capacity is unlimited. A completion handler is attached only when the
     * scope's context holds a job.
     */
    constructor(scope: ActorScope, onComplete: CompletionCallback?, block: SuspendBlock?) {
        kind = 18
        primary = scope
        secondary = block
        // An unlimited channel never makes senders wait for space.
        tertiary = Channel<Any?>(Channel.UNLIMITED)
        quaternary = TaggedWrapper(4)
        val job = scope.context()[Job]
        if (job != null) {
            job.invokeOnCompletion(CompletionHandler(onComplete, this))
        }
    }

    /**
     * The slots match what getViewModel reads, and the SyncLock belongs to this holder alone.
     */
    constructor(store: ViewModelStoreMap, factory: ModelFactory?, extras: CreationExtras) {
        kind = 21
        primary = store
        secondary = factory
        tertiary = extras
        quaternary = SyncLock(1)
    }

    /**
     * Kinds 15 and 26 get their own slots; any other kind gets the fragment-registry layout of
     * added list, active map and saved-bundle map, with quaternary left for the caller to set.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            15 -> {
                this.primary = HashSet<Any?>()
                this.secondary = LibraryLoader(2)
                this.tertiary = ConfigValue(13)
            }

            26 -> {
                // Core and maximum are both 6 and core timeout is allowed, so every thread exits
                // after 60 seconds idle; with the unbounded queue, extra tasks wait rather than
                // add threads.
                val executor = ThreadPoolExecutor(6, 6, 60L, TimeUnit.SECONDS, LinkedBlockingQueue(), Executors.defaultThreadFactory())
                executor.allowCoreThreadTimeOut(true)
                // The wrapper keeps callers from reconfiguring the pool.
                primary = Executors.unconfigurableExecutorService(executor)
                // Three maps keyed by surface id, which releaseById empties for one id at a time.
                secondary = ArrayMap<Any?, Any?>(0)
                tertiary = ArrayMap<Any?, Any?>(0)
                quaternary = ArrayMap<Any?, Any?>(0)
            }

            else -> {
                primary = ArrayList<Fragment?>()
                secondary = HashMap<String?, FragmentState?>()
                tertiary = HashMap<String?, Bundle?>()
            }
        }
    }

    /**
     * Name in primary, channel in secondary, codec in tertiary and optional queue in quaternary,
     * as send and setMessageHandler read them.
     */
    constructor(channel: MessengerChannel?, s: String?, codec: MessageCodec?, queue: QueueHandle?) {
        kind = 2
        secondary = channel
        primary = s
        tertiary = codec
        quaternary = queue
    }

    constructor(config: ComponentConfig, registry: ComponentRegistry, loader: ComponentLoader, listener: ComponentListener) {
        kind = 4
        primary = config
        secondary = registry
        tertiary = loader
        quaternary = listener
    }

    /**
     * Reads offset-based tables: fieldOffset returns 0 for an absent field, and a vector's length
     * is the int at its start. Builds a char array with two slots per entry and a trie over all
     * entries.
     */
    constructor(typeface: Typeface?, metadata: MetadataList) {
        kind = 13
        quaternary = typeface
        primary = metadata
        tertiary = EmojiTrie(1024)
        // Length of the metadata vector stored at field 6
        val countOffset: Int = metadata.fieldOffset(6)
        val count: Int = if (countOffset != 0) {
            val start = countOffset + metadata.position
            val vector = metadata.buffer.getInt(start) + start
            metadata.buffer.getInt(vector)
        } else {
            0
        }
        // Two chars per entry hold each id in UTF-16: 0x1F600 fills both with a surrogate pair,
        // while an id below 0x10000 uses only the first.
        secondary = CharArray(count * 2)
        val totalOffset: Int = metadata.fieldOffset(6)
        val total: Int = if (totalOffset != 0) {
            val start = totalOffset + metadata.position
            val vector = metadata.buffer.getInt(start) + start
            metadata.buffer.getInt(vector)
        } else {
            0
        }
        for (i in 0 until total) {
            val entry = EmojiEntry(this, i)
            val idItem = entry.metadataItem()
            val idOffset: Int = idItem.fieldOffset(4)
            Character.toChars(
                if (idOffset != 0) idItem.buffer.getInt(idOffset + idItem.position) else 0,
                secondary as CharArray,
                i * 2
            )
            val countItem = entry.metadataItem()
            val lengthOffset: Int = countItem.fieldOffset(16)
            val codepointCount: Int = if (lengthOffset != 0) {
                val start = lengthOffset + countItem.position
                val vector = countItem.buffer.getInt(start) + start
                countItem.buffer.getInt(vector)
            } else {
                0
            }
            // An entry whose length is zero, or whose field is absent, stops construction with an
            // invalid-argument error.
            Preconditions.checkArgument("invalid metadata codepoint length", codepointCount > 0)
            val trie = tertiary as EmojiTrie
            val rangeItem = entry.metadataItem()
            val rangeOffset: Int = rangeItem.fieldOffset(16)
            val rangeLength: Int = if (rangeOffset != 0) {
                val start = rangeOffset + rangeItem.position
                val vector = rangeItem.buffer.getInt(start) + start
                rangeItem.buffer.getInt(vector)
            } else {
                0
            }
            // The entry is inserted over the range 0 to length - 1; a length of 2 gives 0 to 1.
            trie.put(entry, 0, rangeLength - 1)
        }
    }

    constructor(kind: Int, z: Boolean) {
        // Sets only kind; all four slots stay null.
        this.kind = kind
    }

    /**
     * This layout is what onSuccess's write branch and onFailure's non-9 branch read.
     */
    constructor(storage: SecureStorage?, key: String?, value: String?, callback: ResultCallback?) {
        kind = 10
        quaternary = storage
        primary = key
        secondary = value
        tertiary = callback
    }

    constructor(provider: DependencyProvider, states: StateFlow<*>, job: Job) {
        kind = 3
        primary = provider
        secondary = states
        tertiary = job
        // The flow's block is given this holder, and BufferOverflow.SUSPEND makes senders wait
        // when the buffer is full.
        quaternary = BufferedFlow(SuspendBlock(this, null, 1), EmptyCoroutineContext, Channel.BUFFERED, BufferOverflow.SUSPEND)
    }

    /**
     * This layout is what getWrapper, onMenuItemClicked and createActionMode read.
     */
    constructor(context: Context?, callback: ActionMode.Callback?) {
        kind = 19
        secondary = context
        primary = callback
        tertiary = ArrayList<ActionModeWrapper?>()
        quaternary = ArrayMap<Any?, Any?>(0)
    }

    constructor(store: PersistentStore?, list: List<*>?) {
        kind = 5
        tertiary = store
        primary = Mutex()
        secondary = CompletableDeferred<Unit>()
        // toList copies the list, so later changes to the caller's list don't change which branch
        // resumeCoroutine takes.
        quaternary = list?.toList()
    }

    constructor(s: String?, ss: Array<String>?, s1: String?, callback: SelectionCallback?) {
        kind = 20
        primary = s
        tertiary = ss
        secondary = s1
        quaternary = callback
    }

    /**
     * This layout is what the kind-9 branches of onSuccess and onFailure read.
     */
    constructor(storage: SecureStorage?, listener: CompletionListener?, registry: StateRegistry?, algorithm: String?) {
        kind = 9
        quaternary = storage
        secondary = listener
        tertiary = registry
        primary = algorithm
    }

    companion object {
        @JvmStatic
        @Throws(TesterApiException::class)
        fun getJsonString(
            json: JSONObject,
            field: String,
        ): String {
            return try {
                json.getString(field)
            } catch (e: JSONException) {
                LogWrapper.logError("TesterApiClient", "Field '$field' missing from response", e)
                throw TesterApiException(
                    "Error parsing service response. This was most likely due to a transient condition and may be corrected by retrying.",
                    ErrorStatus.UNKNOWN,
                    e,
                    0
                )
            }
        }
    }
}
