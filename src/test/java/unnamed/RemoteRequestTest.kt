/*
 * Checks MultiRoleHolder as a remote request. accept() sends one transaction to a fake Play
 * service binder and registers a listener binder on the client. The test parses the parcel field
 * by field, then answers through the callback stub found in it. The status in that answer decides
 * whether the task completes with a result or fails.
 */
package unnamed

import android.os.IBinder
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteRequestTest {
    /**
     * Reads one framed field: a header int holding the id in the low 16 bits and 0xFFFF in the
     * high bits, then a size, then the payload. The bytes read must equal that size.
     */
    private fun <T> Parcel.field(id: Int, read: Parcel.() -> T): T {
        assertEquals(-0x10000 or id, readInt())
        val size = readInt()
        val start = dataPosition()
        return read().also { assertEquals(size, dataPosition() - start) }
    }

    /** Sends a request of the kind, checks what the service got, and answers with the status. */
    private fun send(kind: Int, request: ApiRequestBase, code: Int, status: Int): TaskHandle {
        val service = PlayServiceBinder()
        val client = ClientImpl(ServiceInterface(service))
        val listener = ListenerHolder()
        val source = TaskSource()
        // The kind decides the transaction code: 2001 for kind 24 and 2005 for kind 7 in these
        // cases.
        MultiRoleHolder(null, "s", "s1", listener, request, kind).accept(client, source)
        val binder = client.listeners.single()
        assertSame(listener, binder.holder)
        val (c, p) = service.transactions.single()
        assertEquals(code, c)
        p.enforceInterface(ServiceInterface.DESCRIPTOR)
        // The body starts with the int 1, and then comes one outer field with id 20293 that wraps
        // everything else.
        assertEquals(1, p.readInt())
        val stub: IBinder = p.field(20293) {
            val stub = field(1) { readStrongBinder() }
            assertEquals(listOf("s", "s1"), listOf(field(3) { readString() }, field(4) { readString() }))
            // Two unframed values come after fields 3 and 4: an int equal to 8 shl 16 or 5, and a
            // long 0.
            assertEquals("${8 shl 16 or 5} 0", "${readInt()} ${readLong()}")
            // Field 6 nests another field with id 20293, whose field 1 is the request's option
            // string.
            assertEquals("opt", field(6) { field(20293) { field(1) { readString() } } })
            // Field 7 is the very listener binder that the client registered.
            assertSame(binder, field(7) { readStrongBinder() })
            stub
        }
        // Nothing follows the outer field.
        assertEquals(p.dataSize(), p.dataPosition())
        // The answer holds the interface token, a status int and a result string. It is rewound
        // before transact so that the stub reads from the start.
        val answer = Parcel.obtain().apply { writeInterfaceToken(CallbackStub.DESCRIPTOR); writeInt(status); writeString("r") }
        answer.setDataPosition(0)
        stub.transact(1, answer, null, 0)
        return source.task
    }

    @Test
    fun kind24WritesByHand() {
        val task = send(24, RequestOptions("opt"), 2001, 0)
        // Status 0 completes the task with result "r" and no exception.
        assertEquals(listOf(true, "r", null), listOf(task.isComplete, task.result, task.exception))
    }

    @Test
    fun otherKindWritesRequestParcel() {
        val task = send(7, RequestParams("opt"), 2005, 13)
        // A non-zero status fails the task with a message that names the status.
        assertEquals("Remote call failed with status 13", task.exception?.message)
    }
}
