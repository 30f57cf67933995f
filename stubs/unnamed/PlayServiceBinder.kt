// Stand-in for the Play services end of a remote call: a Binder that keeps the code and a copy of
// the data of each transaction it receives, and answers with no exception.
package unnamed

import android.os.Binder
import android.os.Parcel

class PlayServiceBinder : Binder() {
    @JvmField
    val transactions = ArrayList<Pair<Int, Parcel>>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        transactions.add(code to Parcel.obtain().apply { appendFrom(data, 0, data.dataSize()); setDataPosition(0) })
        reply?.writeNoException()
        return true
    }
}
