/*
 * The device's part of a launcher run, beside Launcher.kt: what the system does for the app's other entry points.
 * At the start it installs the device stand-ins (the calendar and contacts providers, the speech recognizer,
 * biometrics that can ask, notifications allowed; the passkey provider, Play services, microphone, camera and Quick
 * Settings are shadows named on Session) and serves the records (Core) stand-in over https with a certificate this
 * device trusts. An activity of the app's own that the app starts is shown over MainActivity (the lock screen) and a
 * start of MainActivity is handed to it (a widget row, the tile, a notification); a shown activity that finishes
 * gives the screen back. A service the app starts runs (created, then each start handed to it) until the app stops it.
 * Its steps:
 *   share <text or link> [| <subject>]   another app shares text (ACTION_SEND) into the app: ShareActivity opens
 *   biometric ok|cancel   answers the biometric prompt the app is showing
 *   widgets               places the three home-screen widgets (once) and prints their rows
 *   widget <text>         taps the widget row showing <text>
 *   tile                  clicks the quick-note tile in Quick Settings
 *   alarms [minutes]      moves the clock on (1 minute by default) and fires the app's alarms due by then
 *   notifications         prints the posted notifications
 *   notification <text>   taps the notification showing <text>
 *   pick <file>           answers the open picker (a file, photo or media pick) with <file>, or the camera app
 *                         (a photo or clip taken) by copying <file> into the output the app handed it
 *   camera [<picture>]    holds the picture up to the device's camera (no picture: takes it away)
 *   drop [count]          the stand-in workspace drops its next requests (1 by default), as a lost connection does
 *   event <minutes> <title>   a meeting in the member's room, <minutes> from now, on their (stand-in) Google calendar
 *   speak <words>         someone near the phone says <words> (the speech recognizer that is listening hears them)
 *   phone calendar <name> | phone event <minutes> <title> | phone contact <email> <name>   what the phone's own
 *                         apps keep: a calendar, an event <minutes> from now on the last such calendar, a contact
 */
package work.starlings.stubs

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Instrumentation
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.contentValuesOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import okhttp3.internal.platform.Platform
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ActivityReflector
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.reflector.Reflector.reflector
import work.starlings.android.MainActivity
import work.starlings.android.share.ShareActivity
import work.starlings.android.widgets.QuickNoteTile
import work.starlings.stubs.control.CalendarEntry
import work.starlings.stubs.control.calendar
import work.starlings.stubs.control.roomSlug
import work.starlings.stubs.core.CoreService
import work.starlings.stubs.device.CalendarProvider
import work.starlings.stubs.device.Camera
import work.starlings.stubs.device.ContactsProvider
import work.starlings.stubs.device.SpeechRecognition

@OptIn(okhttp3.internal.OkHttpInternalApi::class)
class DeviceSteps(private val session: Session) : Steps {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val main = Handler(Looper.getMainLooper())
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()

    /** The app's own activities shown over MainActivity, the top one last. */
    private val shown = mutableListOf<ActivityController<out Activity>>()
    private val stopped = mutableSetOf<Activity>()
    private var placed = emptyMap<Int, String>()

    /** The app's services running, by class, and the phone calendar last put. */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var starts = 0
    private var phoneCalendar: Long? = null

    init {
        // A device names the app's process after its package; Robolectric leaves the name out, and WorkManager
        // then runs no work here, taking this for another process of the app.
        app.applicationInfo.processName = app.packageName
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        SpeechRecognition.install(app)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val trusted = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().trustManager
        Platform.resetForTests(object : Platform() { override fun platformTrustManager() = trusted })
        session.core = CoreService.beside(session.control, HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        // The system's activity manager: what the app starts of its own (an alias: the activity it targets) is shown or handed on once the start returns.
        InstrumentationRegistry.getInstrumentation().addMonitor(object : Instrumentation.ActivityMonitor() {
            override fun onStartActivity(intent: Intent): Instrumentation.ActivityResult? {
                val target = intent.component?.takeIf { it.packageName == app.packageName }?.let { app.packageManager.getActivityInfo(it, 0).targetActivity ?: it.className }
                when (target) {
                    null -> Unit
                    MainActivity::class.java.name -> main.post { toMain(intent) }
                    else -> main.post { show(Robolectric.buildActivity(Class.forName(target).asSubclass(Activity::class.java), intent)) }
                }
                return null
            }
        })
        main.post(::watch)
    }

    override fun perform(verb: String, rest: String): Boolean {
        when (verb) {
            "share" -> show(
                Robolectric.buildActivity(
                    ShareActivity::class.java,
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest.substringBefore('|').trim())
                        .apply { if ('|' in rest) putExtra(Intent.EXTRA_SUBJECT, rest.substringAfter('|').trim()) },
                ),
            )
            "biometric" -> {
                require(rest == "ok" || rest == "cancel") { "biometric ok, or biometric cancel" }
                val prompt = ShadowBiometricPrompt.getCurrentPrompt() ?: error("no biometric prompt is showing")
                println("(biometric prompt: ${prompt.title} → $rest)")
                if (rest == "ok") ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
            }
            "widgets" -> widgets()
            "widget" -> tapWidget(rest)
            "tile" -> Robolectric.buildService(QuickNoteTile::class.java).create().get().onClick()
            "alarms" -> alarms(Duration.ofSeconds(((rest.toDoubleOrNull() ?: 1.0) * 60).toLong()))
            "notifications" -> notifications().ifEmpty { println("(no notifications)"); emptyList() }.forEach { println("(notification: ${describe(it.notification)})") }
            "notification" -> tapNotification(rest)
            "pick" -> pick(File(rest))
            "camera" -> Camera.view = rest.takeIf { it.isNotEmpty() }?.let { BitmapFactory.decodeFile(it) ?: error("no picture $it") }
            "drop" -> session.control.dropNext = rest.toIntOrNull() ?: 1
            "event" -> event(rest.substringBefore(' ').toLong(), rest.substringAfter(' ', "Meeting"))
            "speak" -> SpeechRecognition.hear(rest)
            "phone" -> phone(rest.substringBefore(' '), rest.substringAfter(' ', "").trim())
            else -> return false
        }
        return true
    }

    private fun top(): Activity = shown.lastOrNull()?.get() ?: session.activity

    /**
     * Shows [controller]'s activity over the screen, as the system does for an activity the app starts: the one
     * beneath pauses (and stops, unless the new one is translucent); its window is hidden from the launcher, which
     * reads and taps the top activity's.
     */
    private fun show(controller: ActivityController<out Activity>) {
        val under = top()
        reflector(ActivityReflector::class.java, under).performPause()
        controller.setup()
        val translucent = controller.get().theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent)).run { getBoolean(0, false).also { recycle() } }
        if (!translucent) reflector(ActivityReflector::class.java, under).performStop(false, "covered").also { stopped += under }
        under.window.decorView.visibility = View.INVISIBLE
        shown += controller
        println("(the screen is ${controller.get().javaClass.simpleName})")
    }

    /** Gives the screen back to the activity beneath [done], which has finished. */
    private fun close(done: ActivityController<out Activity>) {
        shown.remove(done)
        done.pause()
        val under = top()
        if (stopped.remove(under)) reflector(ActivityReflector::class.java, under).performRestart(true)
        reflector(ActivityReflector::class.java, under).performResume(true, "uncovered")
        under.window.decorView.visibility = View.VISIBLE
        done.stop().destroy()
        println("(the screen is ${under.javaClass.simpleName})")
    }

    /** Watches the top shown activity, as the system does, for its finish, and runs and ends the services the app starts and stops. */
    private fun watch() {
        shown.lastOrNull()?.takeIf { it.get().isFinishing }?.let(::close)
        while (true) {
            val start = shadowOf(app).nextStartedService ?: break
            val name = start.component?.takeIf { it.packageName == app.packageName }?.className ?: continue
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), start).create() }.withIntent(start).startCommand(0, ++starts)
        }
        while (true) services.remove((shadowOf(app).nextStoppedService ?: break).component?.className)?.destroy()
        main.postDelayed(::watch, 100)
    }

    /** A start of MainActivity reaches the running one (it is singleTop), which comes to the front. */
    private fun toMain(intent: Intent) {
        while (shown.isNotEmpty()) shown.last().also { it.get().finish() }.let(::close)
        session.deliver(intent)
    }

    /** The home screen's part: places each of the app's widgets once (the receiver is told to draw it), then prints each one's rows. */
    private fun widgets() {
        val manager = AppWidgetManager.getInstance(app)
        if (placed.isEmpty()) {
            val receivers = app.packageManager.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), 0)
            placed = receivers.withIndex().associate { (index, receiver) ->
                val id = index + 1
                val provider = ComponentName(app, receiver.activityInfo.name)
                shadowOf(manager).addBoundWidget(id, AppWidgetProviderInfo().also { it.provider = provider })
                // The data part keeps Robolectric from also handing the update to the other receivers (it matches by action too).
                app.sendBroadcast(
                    Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget:$id")).setComponent(provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
                )
                id to receiver.loadLabel(app.packageManager).toString()
            }
            // The receivers draw through the app's refresh worker: wait for every widget's first drawing.
            val until = System.currentTimeMillis() + 20_000
            while (placed.keys.any { drawn(it).isEmpty() } && System.currentTimeMillis() < until) session.idle(Duration.ofMillis(200))
        }
        placed.forEach { (id, label) -> println("(widget $label: ${drawn(id).joinToString(" · ")})") }
    }

    private fun view(id: Int): View? = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)

    private fun drawn(id: Int): List<String> = view(id)?.let(::texts).orEmpty()

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the placed widget's row showing [text], as the home screen does: the row's click (its PendingIntent) runs. */
    private fun tapWidget(text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString().contains(text, ignoreCase = true)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var row = placed.keys.firstNotNullOfOrNull { view(it)?.let(::find) } ?: error("no widget row shows \"$text\"")
        while (!row.hasOnClickListeners()) row = row.parent as? View ?: error("the widget row \"$text\" does nothing")
        row.performClick()
    }

    /**
     * Moves the device clock (the one the app's timers follow) on by [by] and fires, in time order and once each,
     * the alarms due by then (AlarmManager's part). The app reads the wall clock from this machine, which doesn't
     * move: a wall-clock alarm is due when it falls within [by] from now.
     */
    private fun alarms(by: Duration) {
        ShadowSystemClock.advanceBy(by)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val wall = System.currentTimeMillis() + by.toMillis()
        val due = alarms.scheduledAlarms.filter {
            it.triggerAtTime <= if (it.type == AlarmManager.RTC || it.type == AlarmManager.RTC_WAKEUP) wall else SystemClock.elapsedRealtime()
        }
        for (alarm in due.sortedBy { it.triggerAtTime }) {
            // An alarm set again or cancelled meanwhile is no longer this one.
            if (alarm !in alarms.scheduledAlarms) continue
            println("(alarm: ${alarm.operation?.let { shadowOf(it).savedIntent.action }.orEmpty()})")
            alarms.fireAlarm(alarm)
            session.idle(Duration.ofMillis(100))
        }
    }

    private fun notifications() = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.toList()

    /** A notification as the shade shows it: its channel's name, its title and its text. */
    private fun describe(notification: Notification): String = with(notification.extras) {
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)?.name
        listOfNotNull(channel, getCharSequence(Notification.EXTRA_TITLE), getCharSequence(Notification.EXTRA_TEXT)).joinToString(" · ")
    }

    /** Taps the notification showing [text]: its content intent is sent, and an auto-cancel one goes away. */
    private fun tapNotification(text: String) {
        val posted = notifications().firstOrNull { describe(it.notification).contains(text, ignoreCase = true) } ?: error("no notification shows \"$text\"")
        if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) app.getSystemService(NotificationManager::class.java)!!.cancel(posted.tag, posted.id)
        (posted.notification.contentIntent ?: error("the notification \"$text\" opens nothing")).send()
    }

    /** The member's Google calendar (the stand-in's) gets a meeting in their own room, starting in [minutes]. */
    private fun event(minutes: Long, title: String) {
        val me = session.control.signInAs
        val start = Instant.now().plusSeconds(minutes * 60)
        session.control.calendar.events += CalendarEntry(
            UUID.randomUUID().toString().take(12), "", me.email, title, start, start.plusSeconds(30 * 60),
            joinUrl = "${session.origin}/room/${roomSlug(me)}", roomSlug = roomSlug(me), guests = linkedMapOf(me.email to "accepted"),
        )
    }

    /** What the phone's own calendar and contacts apps put on it, in their providers. */
    private fun phone(kind: String, what: String) {
        val resolver = app.contentResolver
        when (kind) {
            "calendar" -> phoneCalendar = resolver.insert(
                Calendars.CONTENT_URI,
                contentValuesOf(
                    Calendars.ACCOUNT_NAME to what, Calendars.ACCOUNT_TYPE to CalendarContract.ACCOUNT_TYPE_LOCAL, Calendars.CALENDAR_DISPLAY_NAME to what,
                    Calendars.CALENDAR_ACCESS_LEVEL to Calendars.CAL_ACCESS_OWNER, Calendars.OWNER_ACCOUNT to what,
                ),
            )!!.lastPathSegment!!.toLong()
            "event" -> {
                val start = System.currentTimeMillis() + what.substringBefore(' ').toLong() * 60_000
                resolver.insert(
                    Events.CONTENT_URI,
                    contentValuesOf(
                        Events.CALENDAR_ID to (phoneCalendar ?: error("put a phone calendar first")), Events.TITLE to what.substringAfter(' '),
                        Events.DTSTART to start, Events.DTEND to start + 30 * 60_000, Events.EVENT_TIMEZONE to ZoneId.systemDefault().id,
                    ),
                )
            }
            "contact" -> resolver.insert(Email.CONTENT_URI, contentValuesOf(Email.ADDRESS to what.substringBefore(' '), Email.DISPLAY_NAME to what.substringAfter(' ')))
            else -> error("phone calendar, event or contact")
        }
    }

    /**
     * The picker's part: the open request (a file, photo or media pick) is answered with [file]; the camera app's (a
     * capture) with [file] written into the output the app handed it.
     */
    private fun pick(file: File) {
        require(file.isFile) { "no file ${file.path}" }
        val activity = top()
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("no picker is open")
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        output?.let { app.contentResolver.openOutputStream(it)!!.use { out -> file.inputStream().use { it.copyTo(out) } } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, if (output != null) Intent() else Intent().setData(Uri.fromFile(file.absoluteFile)))
    }
}
