/*
 * Builds binder calls to a remote service and takes its answer. Requests are written with
 * ParcelWriter, where every object and field sits behind a header of its id and byte size.
 * RemoteInterface sends the parcel and rethrows any exception the reply carries. The service
 * answers through CallbackStub, which passes a status and a string to CallbackBridge, and that
 * completes a TaskSource with the string or an exception.
 */
package unnamed

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

class ApiClient

class ListenerHolder

class ListenerBinder(@JvmField val holder: ListenerHolder?) : Binder()

/** A request value written as an object with its one string at field 1. */
abstract class ApiRequestBase(@JvmField val value: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val header = ParcelWriter.beginObject(20293, dest)
        // A null value writes no field, leaving an object with only its header.
        ParcelWriter.writeString(dest, 1, value)
        ParcelWriter.finishObject(header, dest)
    }
}

class RequestOptions(value: String?) : ApiRequestBase(value)

class RequestParams(value: String?) : ApiRequestBase(value)

class ClientImpl(private val service: ServiceInterface) {
    @JvmField
    val listeners = HashSet<ListenerBinder>()

    fun getService(): RemoteInterface = service
}

/** The calling end of a remote binder interface. */
open class RemoteInterface(private val remote: IBinder, private val descriptor: String) {
    /**
     * Writes the descriptor as interface token first, so a parcel must come from here before any
     * argument is written.
     */
    fun obtainParcel(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    fun transact(code: Int, data: Parcel) {
        val reply = Parcel.obtain()
        try {
            // Flags 0 makes the call wait for the reply; readException then rethrows an exception
            // the service wrote into it.
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            // Both parcels are recycled even when the call throws, so data must not be used after
            // transact.
            reply.recycle()
            data.recycle()
        }
    }
}

class ServiceInterface(remote: IBinder) : RemoteInterface(remote, DESCRIPTOR) {
    companion object {
        const val DESCRIPTOR = "unnamed.ServiceInterface"
    }
}

/**
 * Takes the service's answer: the interface token, a status (0 for success) and a string result.
 */
open class CallbackStub(private val bridge: CallbackBridge) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // Throws SecurityException, before anything is read, when the token does not match
        // DESCRIPTOR.
        data.enforceInterface(DESCRIPTOR)
        bridge.onResult(data.readInt(), data.readString())
        // A one-way call has no reply parcel, hence the safe call.
        reply?.writeNoException()
        // Returns true for every code, so each transaction counts as handled.
        return true
    }

    companion object {
        const val DESCRIPTOR = "unnamed.ServiceCallback"
    }
}

class ResponseStub(bridge: CallbackBridge) : CallbackStub(bridge)

class CallbackBridge(@JvmField val tag: Int, private val source: TaskSource) {
    fun onResult(status: Int, value: String?) {
        // Any nonzero status fails the task; status 3, for example, gives the message "Remote call
        // failed with status 3". A second answer throws, since the task completes only once.
        if (status == 0) source.setResult(value) else source.setException(Exception("Remote call failed with status $status"))
    }
}

/** Writes objects as fields, each behind a header of its id and size. */
object ParcelWriter {
    /** Writes a long header whose size finishObject fills in, and gives where the content starts. */
    fun beginObject(id: Int, parcel: Parcel): Int {
        // 0xFFFF forces the long header form, which gives the size an int of its own that
        // finishObject can overwrite.
        writeHeader(parcel, id, 0xFFFF)
        // This position is just after that size int, where the content starts.
        return parcel.dataPosition()
    }

    fun finishObject(start: Int, parcel: Parcel) {
        val end = parcel.dataPosition()
        // Overwrites the size int that beginObject wrote with the content length; content from
        // position 100 to 116 stores 16.
        parcel.setDataPosition(start - 4)
        parcel.writeInt(end - start)
        // Moves back to the end so writing continues after the object.
        parcel.setDataPosition(end)
    }

    fun writeHeader(parcel: Parcel, id: Int, size: Int) {
        // A size below 0xFFFF shares one int with the id, in the upper 16 bits; id 5 with size 8
        // gives 0x00080005. Otherwise the upper half is all ones and the size follows in a second
        // int.
        if (size >= 0xFFFF) {
            parcel.writeInt(-0x10000 or id)
            parcel.writeInt(size)
        } else {
            parcel.writeInt(size shl 16 or id)
        }
    }

    private fun writeField(parcel: Parcel, id: Int, value: Any?, write: () -> Unit) {
        // A null value writes nothing, not even a header, so the field is left out altogether.
        if (value == null) return
        val start = beginObject(id, parcel)
        write()
        finishObject(start, parcel)
    }

    fun writeString(parcel: Parcel, id: Int, value: String?) = writeField(parcel, id, value) { parcel.writeString(value) }

    fun writeBinder(parcel: Parcel, id: Int, value: IBinder?) = writeField(parcel, id, value) { parcel.writeStrongBinder(value) }

    /**
     * value is non-null here because writeField has already returned on null.
     */
    fun writeParcelable(parcel: Parcel, id: Int, value: Parcelable?, flags: Int) = writeField(parcel, id, value) { value!!.writeToParcel(parcel, flags) }
}

/** The request of kinds other than 24, with the field layout that kind writes by hand. */
class RequestParcel : Parcelable {
    @JvmField
    var callback: IBinder? = null
    @JvmField
    var firstValue: String? = null
    @JvmField
    var secondValue: String? = null
    @JvmField
    var listener: IBinder? = null
    @JvmField
    var params: RequestParams? = null

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Fields follow in id order; id 2 is never written.
        val header = ParcelWriter.beginObject(20293, dest)
        ParcelWriter.writeBinder(dest, 1, callback)
        ParcelWriter.writeString(dest, 3, firstValue)
        ParcelWriter.writeString(dest, 4, secondValue)
        // Field 5 is written by hand with the short header, which must state exactly 8, the byte
        // size of the long that follows, because finishObject does not patch it.
        ParcelWriter.writeHeader(dest, 5, 8)
        dest.writeLong(0L)
        ParcelWriter.writeParcelable(dest, 6, params, flags)
        ParcelWriter.writeBinder(dest, 7, listener)
        ParcelWriter.finishObject(header, dest)
    }
}
