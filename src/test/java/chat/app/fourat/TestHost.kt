package chat.app.fourat

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Starts the app for a test. Once per JVM it points every https URL (CrashReporter's endpoint) at
 * a server on 127.0.0.1 that keeps the reports, and sets the uncaught-exception handler that
 * CrashReporter finds and hands on to.
 */
object TestHost {
    val reports = LinkedBlockingQueue<JSONObject>()
    val uncaught = LinkedBlockingQueue<Throwable>()

    private val diagPort: Int by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            reports += JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) = URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
            }
        }
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        server.address.port
    }

    fun startApp(): WebLayer {
        diagPort
        return WebLayer.start()
    }

    fun report(stage: String): JSONObject {
        while (true) {
            val report = reports.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no report for $stage")
            if (report.getString("stage") == stage) return report
        }
    }
}

val WG_CONFIG = """
    [Interface]
    PrivateKey = yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=
    Address = 10.8.0.2/32
    DNS = 10.8.0.1

    [Peer]
    PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=
    AllowedIPs = 0.0.0.0/0
    Endpoint = vpn.test:51820
""".trimIndent()

fun options(vararg pairs: Pair<String, Any>) = JSONObject(pairs.toMap())

fun JSONObject.data(): JSONObject = getJSONObject("data")

fun JSONObject.error(): String = getJSONObject("error").getString("message")
