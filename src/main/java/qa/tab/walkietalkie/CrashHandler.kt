/*
 * Appends breadcrumbs and uncaught-exception reports to one app-specific log file, then posts that
 * file to the server on a later start. install must run first, because it sets the file that every
 * writer reads and puts a crash writer in front of the previous default handler. Both writers
 * share one append path that deletes the file once it passes the size limit. An upload happens
 * only when a crash entry is present.
 */
package qa.tab.walkietalkie

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import qa.tab.walkietalkie.data.AppConfig

object CrashHandler {

    private const val LOG_FILE_NAME = "walkie-crash.log"
    private const val TAG = "WalkieCrash"
    /**
     * Example: a file of 300,000 bytes is deleted before the next write, but one of exactly
     * 262,144 bytes is kept.
     */
    private const val MAX_LOG_BYTES = 262_144

    @Volatile
    private var appContext: Context? = null

    /**
     * App-specific crash log under getExternalFilesDir, set at install.
     * Each write opens, appends and closes the file.
     */
    @Volatile
    private var privateFile: File? = null

    fun install(context: Context) {
        appContext = context.applicationContext
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        privateFile = File(context.getExternalFilesDir(null), LOG_FILE_NAME)

        // The crash write is wrapped so that a logging failure still lets the previous handler
        // run.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                writeCrash(thread, throwable)
            } catch (e: Exception) {
                Log.e(TAG, "failed to write crash log", e)
            }
            // This is null when no default handler existed before install.
            defaultHandler?.uncaughtException(thread, throwable)
        }

        crumb("==== session start — version 1.0.95 (96) ====")
        Log.i(TAG, "CrashHandler installed. Private log: ${privateFile?.absolutePath}")

        uploadPendingCrashReport(context)
    }

    private fun uploadPendingCrashReport(context: Context) {
        val f = privateFile ?: return
        if (!f.exists() || f.length() == 0L) return

        // If the read fails, the upload is skipped for this session.
        val text = try { f.readText() } catch (e: Throwable) { return }
        // Only upload if there's at least one real crash entry.
        if (!text.contains("=== CRASH")) return

        // The upload runs on a daemon thread, so install returns at once and this thread does not
        // keep the process alive.
        val thread = Thread {
            try {
                val url = URL("${AppConfig.baseURL}/api/crash-reports")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000

                val json = JSONObject().apply {
                    put("platform", "android")
                    put("appVersion", "1.0.95 (96)")
                    put("body", text)
                }.toString()

                conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                conn.disconnect()

                // Any code outside 2xx leaves the file untouched, so the same text is sent again
                // on a later start.
                if (code in 200..299) {
                    // Remove what was uploaded; lines appended while it was sent stay for the next one.
                    f.writeText(f.readText().removePrefix(text))
                    Log.i(TAG, "crash log uploaded (${text.length} bytes) and cleared")
                } else {
                    Log.w(TAG, "crash log upload failed: HTTP $code")
                }
            } catch (t: Throwable) {
                Log.w(TAG, "crash log upload exception", t)
            }
        }.apply { name = "CrashLogUploader"; isDaemon = true }
        thread.start()
    }

    fun crumb(message: String) {
        // Every failure is swallowed here, so a breadcrumb can never throw into its caller.
        try {
            val line = "${timestamp()}  $message\n"
            // Before install runs, the file is null and the crumb is dropped.
            val f = privateFile ?: return
            rotateIfNeeded(f)
            f.parentFile?.mkdirs()
            f.appendText(line)
        } catch (e: Exception) {}
    }

    /**
     * Errors propagate to the handler set in install, which logs them.
     */
    private fun writeCrash(thread: Thread, throwable: Throwable) {
        val sw = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
        val entry = buildString {
            // uploadPendingCrashReport searches for this header.
            append("=== CRASH ${timestamp()} ===\n")
            append("thread: ${thread.name}\n")
            append("version: 1.0.95 (96)\n")
            append("device: ${Build.MANUFACTURER} ${Build.MODEL}\n")
            append("android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
            append(sw.toString())
            append("\n")
        }
        val f = privateFile ?: return
        rotateIfNeeded(f)
        f.parentFile?.mkdirs()
        f.appendText(entry)
    }

    private fun rotateIfNeeded(f: File) {
        if (f.exists() && f.length() > MAX_LOG_BYTES) {
            f.delete()
        }
    }

    /**
     * Each call builds its own formatter, because SimpleDateFormat instances are not thread-safe.
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
}
