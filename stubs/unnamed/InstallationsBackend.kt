// Stand-in for the installations backend, the server that registers app installations and issues
// their auth tokens: it keeps them in memory.
package unnamed

import java.util.UUID

class InstallationsBackend {
    private val tokens = HashMap<String, String>()

    @Synchronized
    fun register(): String = UUID.randomUUID().toString().also { tokens[it] = "" }

    @Synchronized
    fun issueToken(fid: String): String {
        require(tokens.containsKey(fid)) { "Unknown installation $fid" }
        // Tokens here never expire, unlike the real backend's.
        return UUID.randomUUID().toString().also { tokens[fid] = it }
    }
}
