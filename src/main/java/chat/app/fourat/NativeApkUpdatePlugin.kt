/*
 * Capacitor plugin, exposed to JavaScript as NativeApkUpdate, that downloads an APK into the app
 * cache and opens the system installer for it. startDownload checks the build name and then either
 * reuses a cached file for a named build or starts a coroutine that streams the response into a
 * .part file. Volatile fields hold the shared state: status, byte counts and the current file.
 * statusPayload turns that state into the result of getStatus and into the "progress", "completed"
 * and "failed" listener events. install works only after a file exists and may first send the user
 * to the unknown-sources settings screen.
 */
package chat.app.fourat

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@CapacitorPlugin(name = "NativeApkUpdate")
class NativeApkUpdatePlugin : Plugin() {
    /**
     * SupervisorJob keeps a failed download from cancelling the scope, and handleOnDestroy cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var downloadJob: Job? = null
    /**
     * Takes the values idle, downloading, downloaded and failed.
     */
    @Volatile private var status: String = "idle"
    @Volatile private var latestBuild: String? = null
    @Volatile private var latestFile: File? = null
    @Volatile private var receivedBytes: Long = 0L
    /**
     * -1 means the total length is not yet known or was not sent by the server.
     */
    @Volatile private var totalBytes: Long = -1L

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        downloadJob?.cancel()
        scope.cancel()
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        call.resolve(statusPayload())
    }

    @PluginMethod
    fun startDownload(call: PluginCall) {
        val url = call.getString("url")
        if (url.isNullOrBlank()) {
            call.reject("url is required")
            return
        }
        // Defaults to "latest", but only an explicitly passed build can be served from the cache.
        val build = call.getString("build") ?: "latest"
        // apkFile rejects names that resolve outside the update directory, such as "../x".
        val target = try {
            apkFile(build)
        } catch (e: IllegalArgumentException) {
            call.reject("invalid build")
            return
        }
        // Only a named build is taken from the cache, and not while another download runs.
        if (call.getString("build") != null && downloadJob?.isActive != true && target.exists() && target.length() > 0L) {
            // A cached file is reported with received equal to total, so its progress reads 1.0.
            latestFile = target
            latestBuild = build
            receivedBytes = target.length()
            totalBytes = target.length()
            status = "downloaded"
            val payload = statusPayload()
            notifyListeners("completed", payload)
            call.resolve(payload)
            return
        }
        // A second call during an active download only returns the current state, and its url is
        // ignored.
        if (downloadJob?.isActive == true) {
            call.resolve(statusPayload())
            return
        }
        // State is reset before the launch so the first progress event shows 0 bytes of -1.
        latestFile = target
        latestBuild = build
        receivedBytes = 0L
        totalBytes = -1L
        status = "downloading"
        notifyListeners("progress", statusPayload())
        // Resolves at once; the result of the download arrives only through listener events.
        call.resolve(statusPayload())
        downloadJob = scope.launch {
            try {
                downloadToFile(url, target)
                status = "downloaded"
                notifyListeners("completed", statusPayload())
            } catch (e: Exception) {
                // Cancellation exceptions also land here, so a cancelled download is reported as
                // failed too.
                if (status != "idle") status = "failed"
                // The error is, for example, http_404 or rename_failed from downloadToFile.
                notifyListeners("failed", statusPayload().put("error", e.message ?: "download_failed"))
            }
        }
    }

    @PluginMethod
    fun install(call: PluginCall) {
        val file = latestFile
        if (file == null || !file.exists() || file.length() <= 0L) {
            call.reject("apk_not_downloaded")
            return
        }
        // From API 26 on, the app needs its own unknown-sources permission; the call resolves with
        // ok=false so JS can call install again after the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                call.resolve(JSObject().put("ok", false).put("needsInstallPermission", true))
            } catch (e: Exception) {
                call.reject("open_install_permission_settings_failed: ${e.message}", e)
            }
            return
        }
        try {
            // The authority is the package name plus ".fileprovider", which has to match the
            // provider the app registers.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Lets the installer read the content URI, because it cannot open the cache file
                // path itself.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            call.resolve(JSObject().put("ok", true).put("needsInstallPermission", false))
        } catch (e: Exception) {
            call.reject("install_intent_failed: ${e.message}", e)
        }
    }

    private fun apkFile(build: String): File {
        val dir = File(context.cacheDir, "native-updates")
        if (!dir.exists()) dir.mkdirs()
        // For example, build "1.2.3" gives native-updates/4at-1.2.3.apk.
        val file = File(dir, "4at-${build}.apk")
        // The trailing separator stops a sibling directory such as native-updates2 from passing
        // the prefix check.
        val base = dir.canonicalPath + File.separator
        if (!file.canonicalPath.startsWith(base)) throw IllegalArgumentException("invalid build")
        return file
    }

    private fun statusPayload(): JSObject {
        // For example, 512 of 2048 bytes gives 0.25, and an unknown total gives 0.
        val progress = if (totalBytes > 0L) (receivedBytes.toDouble() / totalBytes.toDouble()).coerceIn(0.0, 1.0) else 0.0
        val payload = JSObject()
            .put("status", status)
            .put("build", latestBuild)
            .put("receivedBytes", receivedBytes)
            .put("totalBytes", totalBytes)
            .put("progress", progress)
        val file = latestFile
        payload.put("canInstall", file != null && file.exists() && file.length() > 0L)
        return payload
    }

    // Скачивает во временный .part-файл и переименовывает его в target после успешной загрузки.
    private suspend fun downloadToFile(url: String, target: File): Unit = withContext(Dispatchers.IO) {
        // For example, 4at-1.2.3.apk.part, so a partly written download never sits at the target
        // name.
        val part = File(target.parentFile, "${target.name}.part")
        if (part.exists()) part.delete()
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            instanceFollowRedirects = true
            requestMethod = "GET"
        }
        try {
            val code = conn.responseCode
            // A status outside 2xx becomes an exception and ends up in the failed event.
            if (code !in 200..299) throw IllegalStateException("http_$code")
            // contentLengthLong returns -1 when the length is unknown, which keeps progress at 0.
            totalBytes = conn.contentLengthLong
            conn.inputStream.use { input ->
                FileOutputStream(part).use { output ->
                    val buffer = ByteArray(8192)
                    var lastTick = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        receivedBytes += read.toLong()
                        val now = System.currentTimeMillis()
                        // Limits progress events to one every 250 ms or more, at most about four
                        // per second.
                        if (now - lastTick > 250L) {
                            notifyListeners("progress", statusPayload())
                            lastTick = now
                        }
                    }
                }
            }
            // The old target is removed first so the rename can take its name.
            if (target.exists()) target.delete()
            if (!part.renameTo(target)) throw IllegalStateException("rename_failed")
            receivedBytes = target.length()
            // When the server sent no length, the total becomes the real file size, so progress
            // ends at 1.0.
            if (totalBytes <= 0L) totalBytes = receivedBytes
        } finally {
            conn.disconnect()
            // Removes the partial file after a failure; after a successful rename it no longer
            // exists.
            if (part.exists()) part.delete()
        }
    }
}
