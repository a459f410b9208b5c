/*
 * Connects two Flutter method channels to Android services. One channel hands download links to
 * other apps. The other reads and sets music volume and window brightness, and enters
 * picture-in-picture. Each channel handler decodes its arguments, calls a private helper and
 * replies with a Boolean, a fraction in 0..1, or null. To hand off a link, the code walks a fixed
 * list of package names and tries explicit-class, VIEW, then SEND intents through
 * startActivitySafely, stopping at the first launch that does not throw.
 */
package com.selnerex.streamio_ui

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Rational
import android.view.WindowManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    private val externalDownloadChannel = "com.selnerex.streamio_ui/external_download"
    private val playerSystemChannel = "com.selnerex.streamio_ui/player_system"

    /**
     * Used only to schedule the delayed launches of extra links in openMultipleInDownloader.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            externalDownloadChannel
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "openAdm" -> {
                    val url = call.argument<String>("url")
                    // A null or blank url sends no intent and answers false, the same reply as
                    // when no app accepts the link.
                    val handled = if (url.isNullOrBlank()) false else openInDownloaderApp(url)
                    result.success(handled)
                }

                "openAdmMulti" -> {
                    // A missing "urls" argument becomes an empty list, which
                    // openMultipleInDownloader rejects with false.
                    val urls = call.argument<List<String>>("urls") ?: emptyList()
                    val handled = openMultipleInDownloader(urls)
                    result.success(handled)
                }

                else -> result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            playerSystemChannel
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "getVolume" -> result.success(getSystemVolume())

                "setVolume" -> {
                    // A missing value defaults to 0.0, which sets the music stream to its lowest
                    // level. Integers sent from Dart are widened through Number.
                    val value = call.argument<Number>("value")?.toDouble() ?: 0.0
                    setSystemVolume(value)
                    result.success(null)
                }

                "getBrightness" -> result.success(getScreenBrightness())

                "setBrightness" -> {
                    // A missing value defaults to 0.5, and setScreenBrightness later clamps it to
                    // 0.05..1.0.
                    val value = call.argument<Number>("value")?.toDouble() ?: 0.5
                    setScreenBrightness(value)
                    result.success(null)
                }

                "enterPip" -> result.success(enterPictureInPicture())

                else -> result.notImplemented()
            }
        }
    }

    private fun getAudioManager(): AudioManager {
        return getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    private fun getSystemVolume(): Double {
        val audioManager = getAudioManager()
        // Max is forced to at least 1 so the division cannot be by zero. For example, current 7 of
        // max 15 returns about 0.467.
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(0)
        return current.toDouble() / max.toDouble()
    }

    private fun setSystemVolume(value: Double) {
        val audioManager = getAudioManager()
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        // The result is truncated, not rounded: 0.5 with max 15 gives 7.5, which becomes 7. A get
        // after a set may therefore read slightly lower. The flags value 0 asks for no volume UI.
        val target = (value.coerceIn(0.0, 1.0) * max).toInt()
        audioManager.setStreamVolume(
            AudioManager.STREAM_MUSIC,
            target.coerceIn(0, max),
            0
        )
    }

    private fun getScreenBrightness(): Double {
        val attrs = window.attributes
        // A value in 0..1 means this window carries its own brightness, such as one set by
        // setScreenBrightness, and it is returned as is.
        if (attrs.screenBrightness in 0f..1f) {
            return attrs.screenBrightness.toDouble()
        }

        // No window override: fall back to the system setting (0..255)
        return try {
            // The system value is divided by 255 and floored at 0.05 to match the setter's lower
            // bound. For example, 128 gives about 0.502. Any failure to read it yields 0.5.
            val current = Settings.System.getInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS
            )
            (current.toDouble() / 255.0).coerceIn(0.05, 1.0)
        } catch (_: Throwable) {
            0.5
        }
    }

    private fun setScreenBrightness(value: Double) {
        // Window attributes are changed on the UI thread, and the channel reply is sent before
        // this block runs.
        runOnUiThread {
            val attrs = window.attributes
            // Only this activity's window changes, not the system setting. The 0.05 floor keeps
            // the screen from going fully dark.
            attrs.screenBrightness = value.coerceIn(0.05, 1.0).toFloat()
            window.attributes = attrs
            // Keep-screen-on is added on every set and is never cleared in this class.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun enterPictureInPicture(): Boolean {
        // PictureInPictureParams needs API 26, so older devices get false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false
        }

        return try {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
            // Returns the platform's Boolean, and any exception is reported as false.
            enterPictureInPictureMode(params)
        } catch (_: Throwable) {
            false
        }
    }

    private fun openInDownloaderApp(url: String): Boolean {
        // Packages are tried in list order, and the first one that accepts the link wins.
        val candidates = listOf(
            "com.dv.adm",
            "idm.internet.download.manager.plus"
        )

        for (packageName in candidates) {
            if (tryOpenWithPackage(url, packageName)) {
                return true
            }
        }

        return false
    }

    private fun openMultipleInDownloader(urls: List<String>): Boolean {
        // For example, [" a ", "", "a", "b"] becomes ["a", "b"], so the first link is never blank.
        val cleaned = urls
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

        if (cleaned.isEmpty()) {
            return false
        }

        val candidates = listOf(
            "com.dv.adm",
            "idm.internet.download.manager.plus"
        )

        for (packageName in candidates) {
            // Only a package that accepts the first link receives the rest. Each later link is
            // posted (index + 1) * 140 ms after this call, so the second link goes at 140 ms and
            // the third at 280 ms.
            if (!tryOpenWithPackage(cleaned.first(), packageName)) {
                continue
            }

            // Hand the remaining links to the same app, spaced out in time
            cleaned.drop(1).forEachIndexed { index, link ->
                mainHandler.postDelayed(
                    { tryOpenWithPackage(link, packageName) },
                    (index + 1) * 140L
                )
            }
            // True is returned as soon as the first launch succeeds. The results of the delayed
            // launches are ignored.
            return true
        }

        return false
    }

    private fun tryOpenWithPackage(url: String, packageName: String): Boolean {
        // The class-name order depends on the package. distinct drops the repeated name when
        // packageName is "com.dv.adm".
        val entryActivityNames = if (packageName == "com.dv.adm") {
            listOf(
                "com.dv.adm.AEditor",
                "com.dv.get.AEditor",
                "$packageName.AEditor"
            )
        } else {
            listOf(
                "$packageName.AEditor",
                "com.dv.adm.AEditor",
                "com.dv.get.AEditor"
            )
        }.distinct()

        for (className in entryActivityNames) {
            // An explicit component with the URL in EXTRA_TEXT is tried first. NEW_TASK starts the
            // target in its own task.
            val classIntent = Intent(Intent.ACTION_MAIN).apply {
                setClassName(packageName, className)
                putExtra(Intent.EXTRA_TEXT, url)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (startActivitySafely(classIntent)) {
                return true
            }
        }

        // If no named class starts, the code falls back to VIEW on the parsed URI, limited to this
        // package, then to SEND as plain text.
        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setPackage(packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (startActivitySafely(viewIntent)) {
            return true
        }

        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            setPackage(packageName)
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (startActivitySafely(sendIntent)) {
            return true
        }

        return false
    }

    /**
     * Any Throwable, such as a missing or unexported activity, becomes false so the caller moves
     * on to its next intent. True only means startActivity did not throw.
     */
    private fun startActivitySafely(intent: Intent): Boolean {
        return try {
            startActivity(intent)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
