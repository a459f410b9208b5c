/*
 * Checks MainActivity's two method channels under Robolectric, using the start, send and started
 * helpers from Start.kt. Each test installs the downloader activities it needs through start,
 * sends calls on "external_download" or "player_system" and compares the replies. It also compares
 * the intents that started has drained since its last call, so each check sees only newer
 * launches. Delayed launches are stepped by idling the main looper by hand.
 */
package com.selnerex.streamio_ui

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A flattened ComponentName with no colon, so start installs it as an exported activity
     * without an intent filter.
     */
    private val admMain = "com.dv.adm/com.dv.adm.AEditor"

    @Test
    fun startRegistersBothChannelsAndOtherMethodsAreNotImplemented() {
        val activity = start(emptyList())
        assertEquals("notImplemented", send(activity, "external_download", "open"))
        assertEquals("notImplemented", send(activity, "player_system", "getSpeed"))
        // No handler is registered under an unknown channel name, so the Result is never called
        // and send's default "no reply" stays.
        assertEquals("no reply", send(activity, "other", "openAdm"))
    }

    @Test
    fun openAdmHandsTheLinkToAdmsExplicitClass() {
        val activity = start(listOf(admMain))
        assertEquals(true, send(activity, "external_download", "openAdm", mapOf("url" to "https://h/f")))
        // flattenToShortString gives ".AEditor" because the class shares the package prefix, and
        // the link travels as EXTRA_TEXT with no data.
        assertEquals(listOf(listOf(Intent.ACTION_MAIN, "com.dv.adm/.AEditor", null, "https://h/f")), started(activity))
    }

    @Test
    fun openAdmAnswersFalseForABlankUrlOrWithNoDownloader() {
        val bare = start(emptyList())
        assertEquals(false, send(bare, "external_download", "openAdm", mapOf("url" to "https://h/f")))
        val activity = start(listOf(admMain))
        assertEquals(false, send(activity, "external_download", "openAdm", mapOf("url" to " ")))
        assertEquals(false, send(activity, "external_download", "openAdm"))
        // None of the refused calls started an intent.
        assertEquals(emptyList<Any>(), started(activity))
    }

    @Test
    fun openAdmFallsBackToIdmPlusThroughView() {
        val idm = "idm.internet.download.manager.plus"
        // An action and a scheme make start add a VIEW filter for https links to this activity
        // instead of installing a package.
        val activity = start(listOf("$idm/$idm.Main:android.intent.action.VIEW:https"))
        assertEquals(true, send(activity, "external_download", "openAdm", mapOf("url" to "https://h/f")))
        // This intent names only the package, and the link is its data URI.
        assertEquals(listOf(listOf(Intent.ACTION_VIEW, idm, "https://h/f", null)), started(activity))
    }

    @Test
    fun openAdmFallsBackToSendAsPlainText() {
        val activity = start(listOf("com.dv.adm/com.dv.adm.Share:android.intent.action.SEND:text/plain"))
        assertEquals(true, send(activity, "external_download", "openAdm", mapOf("url" to "https://h/f")))
        // SEND carries the link as EXTRA_TEXT and names the package, not the class.
        assertEquals(listOf(listOf(Intent.ACTION_SEND, "com.dv.adm", null, "https://h/f")), started(activity))
    }

    @Test
    fun openAdmMultiCleansTheListAndSpacesTheLaunches140MsApart() {
        val activity = start(listOf(admMain))
        val urls = listOf(" https://h/a ", "", "https://h/a", "https://h/b", "https://h/c")
        assertEquals(true, send(activity, "external_download", "openAdmMulti", mapOf("urls" to urls)))
        val looper = shadowOf(Looper.getMainLooper())
        for (url in listOf("https://h/a", "https://h/b", "https://h/c")) {
            assertEquals(listOf(url), started(activity).map { it[3] })
            // The first launch is immediate; at 139 ms nothing more has started, and the next
            // launch appears only once the clock reaches 140 ms.
            looper.idleFor(Duration.ofMillis(139))
            assertEquals(emptyList<Any>(), started(activity))
            looper.idleFor(Duration.ofMillis(1))
        }
        assertEquals(false, send(activity, "external_download", "openAdmMulti", mapOf("urls" to listOf(" "))))
        assertEquals(false, send(activity, "external_download", "openAdmMulti"))
    }

    @Test
    fun setVolumeTruncatesToTheStreamsSteps() {
        val activity = start(emptyList())
        assertNull(send(activity, "player_system", "setVolume", mapOf("value" to 0.5)))
        // 0.5 of 15 steps is 7.5, truncated to 7, so 7/15 comes back; a missing value acts as 0.
        assertEquals(7 / 15.0, send(activity, "player_system", "getVolume"))
        send(activity, "player_system", "setVolume", mapOf("value" to 1))
        assertEquals(1.0, send(activity, "player_system", "getVolume"))
        send(activity, "player_system", "setVolume")
        assertEquals(0.0, send(activity, "player_system", "getVolume"))
    }

    @Test
    fun setBrightnessClampsTheWindowsValueAndKeepsTheScreenOn() {
        val activity = start(emptyList())
        // 2 is clamped down to 1.0 and 0.0 is raised to 0.05, while a missing value yields 0.5.
        assertNull(send(activity, "player_system", "setBrightness", mapOf("value" to 2)))
        assertEquals(1.0, send(activity, "player_system", "getBrightness"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        send(activity, "player_system", "setBrightness", mapOf("value" to 0.0))
        assertEquals(0.05, send(activity, "player_system", "getBrightness") as Double, 1e-6)
        send(activity, "player_system", "setBrightness")
        assertEquals(0.5, send(activity, "player_system", "getBrightness") as Double, 1e-6)
    }

    @Test
    fun getBrightnessFallsBackToTheSystemSetting() {
        val activity = start(emptyList())
        // With neither a window value nor a system setting the reply is 0.5; the setting 128 reads
        // as 128/255, and 3/255 is raised to the 0.05 floor.
        assertEquals(0.5, send(activity, "player_system", "getBrightness"))
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        assertEquals(128 / 255.0, send(activity, "player_system", "getBrightness"))
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 3)
        assertEquals(0.05, send(activity, "player_system", "getBrightness"))
    }

    @Test
    fun enterPipAnswersTrue() {
        // Only the reply is checked, not the window's mode.
        assertEquals(true, send(start(emptyList()), "player_system", "enterPip"))
    }
}
