package qa.tab.walkietalkie.updater

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.CertificatePinner
import qa.tab.walkietalkie.data.AppConfig

/**
 * Self-update mechanism for sideloaded APKs.
 *
 * Hits the /api/app-version endpoint. If a newer APK
 * is available, downloads it to the app cache, then opens the system
 * package installer.
 */
object AppUpdater {

    private const val TAG = "AppUpdater"

    @Serializable
    data class VersionInfo(
        val android: AndroidVersion? = null,
    )

    @Serializable
    data class AndroidVersion(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val minSupported: Int? = null,
        val changelog: String? = null,
    )

    sealed class Result {
        data class UpdateAvailable(val info: AndroidVersion, val forced: Boolean) : Result()
        object UpToDate : Result()
        data class Failed(val error: String) : Result()
    }

    private val client: HttpClient by lazy {
        HttpClient(OkHttp) {
            install(ContentNegotiation) {
                json(
                    Json { ignoreUnknownKeys = true; isLenient = true }
                )
            }
            engine {
                config {
                    connectTimeout(20, TimeUnit.SECONDS)
                    readTimeout(60, TimeUnit.SECONDS)
                    // Certificate pins for the update hosts, via OkHttp's CertificatePinner.
                    certificatePinner(
                        CertificatePinner.Builder()
                            .add(
                                "walkie.example",
                                "sha256/J+sd/8M8lNf0cj8E6/5kmRZZrEqKS0DbccJ/3ErVp0I=",
                            )
                            .add(
                                "www.walkie.example",
                                "sha256/J+sd/8M8lNf0cj8E6/5kmRZZrEqKS0DbccJ/3ErVp0I=",
                            )
                            .add(
                                "203-0-113-10.sslip.io",
                                "sha256/bmmZFom1sstocfhp6GturF7hVoPz5yK0n1KMrRAQ9Ec=",
                            )
                            .build()
                    )
                }
            }
        }
    }

    suspend fun check(): Result {
        return try {
            val info: VersionInfo = client.get("${AppConfig.baseURL}/api/app-version").body()
            val candidate = info.android ?: return Result.UpToDate
            // 96 is the versionCode of this build.
            if (candidate.versionCode <= 96) {
                Result.UpToDate
            } else {
                val forced = (candidate.minSupported ?: 0) > 96
                Result.UpdateAvailable(candidate, forced)
            }
        } catch (e: Exception) {
            Log.w(TAG, "update check failed", e)
            Result.Failed(e.message ?: "check failed")
        }
    }

    /**
     * Downloads the APK and hands it to the system package installer.
     * Caller is responsible for showing a progress UI if desired;
     * this returns once the installer intent has been launched.
     */
    suspend fun downloadAndInstall(context: Context, info: AndroidVersion) {
        require(info.downloadUrl.startsWith("${AppConfig.baseURL}/") ||
                info.downloadUrl.startsWith("https://www.walkie.example/")) {
            "refusing update from non-walkie host: ${info.downloadUrl}"
        }
        // The APK is kept under cacheDir/updates/, which must be a FileProvider root.
        val updatesDir = File(context.cacheDir, "updates").apply { mkdirs() }
        val apk = File(updatesDir, "walkie-${info.versionCode}.apk")

        if (!apk.exists() || apk.length() < 1024) {
            Log.i(TAG, "downloading ${info.versionCode} from ${info.downloadUrl}")
            val resp: HttpResponse = client.get(info.downloadUrl)
            // An error page is no APK: the caller shows the failure.
            if (!resp.status.isSuccess()) throw IOException()
            val channel = resp.bodyAsChannel()
            // Written beside the APK and renamed once whole, so a broken download is never kept.
            val part = File(updatesDir, "${apk.name}.part")
            FileOutputStream(part).use { channel.copyTo(it) }
            part.renameTo(apk)
            Log.i(TAG, "downloaded ${apk.length()} bytes")
        } else {
            Log.i(TAG, "APK already cached at ${apk.path}")
        }

        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
