/*
 * Sends crash reports and diagnostic events as small JSON POST requests to a fixed diagnostic
 * endpoint. install wraps the process-wide uncaught exception handler, so a fatal error is posted
 * and waited on before the earlier handler runs. report sends non-fatal events from a new
 * background thread. Both paths go through postSync, which builds the body and caps the caller's
 * wait with a timed join, and every failure is only logged.
 */
package chat.app.fourat

import android.content.Context
import android.util.Log

import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Отправляет отчёты о сбоях и диагностику на сервер (POST JSON с полями
 * stage, level, msg и, при наличии, trace). Ошибки отправки только логируются.
 */
object CrashReporter {

    private const val TAG = "FourAtCrash"
    private const val ENDPOINT = "https://diag.example/api/vpn/diag"

    /**
     * Set by the first install call so that later calls return early and the handler is not
     * wrapped around itself again.
     */
    @Volatile private var installed = false

    /**
     * Ставит глобальный обработчик необработанных исключений (один раз).
     * После отправки отчёта исключение передаётся прежнему обработчику.
     */
    fun install(ctx: Context) {
        if (installed) return
        installed = true
        // Captured before the replacement so the crash is still handed to whatever handler was
        // registered earlier.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // For example: thread=main ex=java.lang.IllegalStateException: boom.
                val msg = "thread=${t.name} ex=${e.javaClass.name}: ${e.message}"
                // Called synchronously here because the process may end once the previous handler
                // runs, and postSync holds this thread for at most about 3.5 s.
                postSync("uncaught", "fatal", msg, stackTrace(e))
            } catch (t2: Throwable) {
                Log.e(TAG, "report failed", t2)
            } finally {
                // In finally so the crash is passed on even when building or sending the report
                // throws.
                previous?.uncaughtException(t, e)
            }
        }
    }

    /**
     * Fire-and-forget отправка в отдельном потоке, не блокирует вызывающий поток.
     */
    fun report(stage: String, level: String, msg: String, trace: String? = null) {
        // Each call starts its own thread, with no queue or pool, and that thread then waits on
        // postSync's worker.
        Thread {
            try {
                postSync(stage, level, msg, trace)
            } catch (t: Throwable) {
                Log.w(TAG, "async POST failed", t)
            }
        }.start()
    }

    /**
     * HttpURLConnection POST с таймаутами 3 с в отдельном потоке;
     * вызывающий поток ждёт его не дольше 3,5 с.
     */
    private fun postSync(stage: String, level: String, msg: String, trace: String?) {
        val body = JSONObject().apply {
            put("stage", stage)
            put("level", level)
            put("msg", msg)
            // The trace key is left out entirely when there is no trace, instead of being sent as
            // null.
            if (trace != null) put("trace", trace)
        }.toString()
        // The network work runs on its own thread so the caller's wait can be capped by join and
        // no network call runs on the main thread when a crash happens there.
        val thread = Thread {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(ENDPOINT).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
                // Reading the response body finishes the exchange, and its content is discarded.
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } catch (t: Throwable) {
                Log.w(TAG, "POST diag failed", t)
            } finally {
                conn?.disconnect()
            }
        }
        thread.start()
        try {
            // 3500 ms is a little longer than each 3000 ms timeout; if it runs out, the worker
            // keeps running and the caller simply returns, and an interrupt is ignored.
            thread.join(3500L)
        } catch (e: InterruptedException) {
        }
    }

    /**
     * printStackTrace writes the full trace, including causes, into the StringWriter.
     */
    private fun stackTrace(t: Throwable): String {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }
}
