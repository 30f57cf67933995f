// Stand-in for the tester API server, on loopback: it answers releases:find from the releases it
// is given, by the query "key=value" of each, and keeps the path and token of the last request.
package unnamed

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class TesterApiServer(private val releases: Map<String, String>) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    @Volatile
    var lastPath: String? = null
    @Volatile
    var lastToken: String? = null

    init {
        server.createContext("/") { exchange ->
            lastPath = exchange.requestURI.toString()
            lastToken = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val answer = JSONObject()
            releases[exchange.requestURI.query]?.let { answer.put("release", it) }
            val body = answer.toString().toByteArray()
            // Every request gets 200 whatever its path, method or token, while the real API
            // rejects a missing or bad token.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    val baseUrl
        get() = "http://${server.address.hostString}:${server.address.port}/"

    override fun close() = server.stop(0)
}
