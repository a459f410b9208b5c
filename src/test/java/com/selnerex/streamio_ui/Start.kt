/*
 * The start: plays the Dart side against MainActivity under Robolectric. It installs the
 * downloader activities named in -Dapps, sends the calls in -Dcalls over the engine's messenger,
 * lets the main looper run the delayed launches, and prints each reply and each intent started.
 *   -Dapps=package/Class[:action[:scheme-or-type]],...  e.g. com.dv.adm/com.dv.adm.AEditor
 * A plain package/Class is installed as an exported activity; with an action (and a scheme or MIME
 * type) it is an activity with that one intent filter, as the VIEW and SEND fallbacks need.
 *   -Dcalls='channel method {json};...'              e.g. external_download openAdm {"url":"https://h/f"}
 */
package com.selnerex.streamio_ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = start(System.getProperty("apps", "").split(',').filter { it.isNotBlank() })
        val looper = shadowOf(Looper.getMainLooper())
        for (line in System.getProperty("calls", "").split(';').filter { it.isNotBlank() }) {
            val parts = line.trim().split(' ', limit = 3)
            val json = parts.getOrNull(2)
            @Suppress("UNCHECKED_CAST")
            val args = json?.let { plain(JSONObject(it)) } as Map<String, Any?>?
            val t0 = SystemClock.uptimeMillis()
            println("${line.trim()} -> ${send(activity, parts[0], parts[1], args)}")
            do {
                started(activity).forEach { println("  +${SystemClock.uptimeMillis() - t0} ms: ${it.joinToString(" ")}") }
            } while (looper.nextScheduledTaskTime != Duration.ZERO && looper.runOneTask() == Unit)
        }
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> List(value.length()) { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}

/** Installs the downloader activities, turns on activity checking and starts MainActivity. */
fun start(apps: List<String>): MainActivity {
    val application = RuntimeEnvironment.getApplication()
    val packages = shadowOf(application.packageManager)
    for (app in apps) {
        val (name, action, data) = app.split(':') + listOf("", "")
        val component = ComponentName.unflattenFromString(name)!!
        if (action.isEmpty()) {
            val activity = ActivityInfo().apply {
                packageName = component.packageName
                this.name = component.className
                exported = true
                applicationInfo = ApplicationInfo().apply { packageName = component.packageName }
            }
            packages.installPackage(PackageInfo().apply {
                packageName = component.packageName
                activities = arrayOf(activity)
                applicationInfo = activity.applicationInfo
            })
        } else {
            packages.addActivityIfNotPresent(component)
            packages.addIntentFilterForActivity(component, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                if ('/' in data) addDataType(data) else if (data.isNotEmpty()) addDataScheme(data)
            })
        }
    }
    shadowOf(application).checkActivities(true)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Sends one call as the Dart side does; returns the reply, "notImplemented" or "no reply". */
fun send(activity: MainActivity, channel: String, method: String, args: Map<String, Any?>? = null): Any? {
    var reply: Any? = "no reply"
    activity.flutterEngine.dartExecutor.binaryMessenger.send(
        "com.selnerex.streamio_ui/$channel",
        MethodCall(method, args),
        object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = "notImplemented" }
        }
    )
    return reply
}

/** Each intent the activity started since the last call: action, component or package, data, EXTRA_TEXT. */
fun started(activity: MainActivity) = generateSequence { shadowOf(activity).nextStartedActivity }
    .map { listOf(it.action, it.component?.flattenToShortString() ?: it.`package`, it.dataString, it.getStringExtra(Intent.EXTRA_TEXT)) }
    .toList()
