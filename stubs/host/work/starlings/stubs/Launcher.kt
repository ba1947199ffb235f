/*
 * The launcher: the host's part of a run here, where Robolectric stands in for the device. It starts
 * the stand-in servers on 127.0.0.1, boots the app (StarlingsApp and MainActivity) under Robolectric,
 * plays the browser for the sign-in redirect (follows the Custom Tab's URL and hands the callback
 * link back to MainActivity), delivers input read from stdin or a file and prints the screen's text
 * after each step, window by window (a `~~` line starts each menu, sheet, dialog or toast on top).
 * The screen runs as in the Compose test environment (endless frame requests stop) and the device
 * clock moves as real time passes, or as a step says. Input, one step a line:
 *   tap <text>          clicks the element showing or described by <text> (a disabled one: nothing happens)
 *   type <text>         types as the keyboard does into the focused field of the top window (tap it first), at its end
 *   clear               selects all of the focused field's text and deletes it
 *   back                presses the Back key: the top menu, sheet or dialog closes, else the screen goes back
 *   longpress <at>      holds a finger on <at>: an element's text, or a point x,y (the screen's pixels)
 *   swipe <at> <up|down|left|right>   a quick stroke from <at>, half the window long
 *   drag <at> to <at>   holds a finger on the first, moves it to the second and lifts it
 *   pinch <at> out|in   two fingers on <at> move apart (out) or together (in)
 *   allow, deny         answers the app's pending permission request: Allow, Don't allow (back: Don't allow)
 *   background [seconds]  sends the app to the background (stopped) for so long (20 by default), and back
 *   home, recents       the Home key sends the app to the background, where it stays across steps until Recents (or
 *                       a link, intent or tapped notification that starts MainActivity) brings it back
 *   open <link>         opens a link (ACTION_VIEW) in MainActivity
 *   intent <action> [key=value ...]   sends an intent with extras to MainActivity (true and false go as booleans)
 *   wait [seconds]      lets the app run (1 second by default)
 *   screenshot <file>   writes the whole screen as a PNG: the activity, its sheets, menus and dialogs on top
 *   share, biometric, widgets, widget, tile, alarms, notifications, notification, pick, camera, drop, event,
 *                       speak, phone: the device's part (DeviceSteps.kt)
 *   as <who> say|wave|call|join|admit|enter|host|ask|release|hand-off|sign-in|here|away ..., knock, member, agent, place,
 *                       clock, set: the other parties, colleagues, agents and the service (PartySteps.kt)
 *   quit
 * Run: mvn -q test-compile exec:java [-Dexec.args=<input file>]
 */
package work.starlings.stubs

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager.LayoutParams
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.Duration
import kotlin.coroutines.cancellation.CancellationException
import kotlin.system.exitProcess
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import work.starlings.android.MainActivity
import work.starlings.android.ui.StarlingsToastCenter
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.control.calls
import work.starlings.stubs.core.CoreService
import work.starlings.stubs.device.AndroidKeyStore
import work.starlings.stubs.device.Camera
import work.starlings.stubs.device.Microphone
import work.starlings.stubs.device.PasskeyProvider
import work.starlings.stubs.device.PlayServices
import work.starlings.stubs.device.QuickSettings
import work.starlings.stubs.keep.KeepService
import work.starlings.stubs.weather.WeatherServer
import work.starlings.stubs.web.WebPages

object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        // Where the steps come from: the file named by the first argument, else stdin. A system property
        // carries it, since the session runs in Robolectric's own class loader.
        args.firstOrNull()?.let { System.setProperty("starlings.steps", it) }
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore().run(Session::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(DeviceStart::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    shadows = [PasskeyProvider::class, PlayServices::class, Microphone::class, Camera::class, QuickSettings::class],
    instrumentedPackages = ["com.google.android.gms.common"],
)
class Session {
    private val roots = mutableListOf<ViewRootForTest>()
    private val browser = OkHttpClient.Builder().followRedirects(false).build()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: Activity
    val control = ControlService()
    val origin = control.start(System.getProperty("starlings.port")?.toInt() ?: 0)
    /** The records stand-in, served over https by the device's part (DeviceSteps): the app takes a Core origin over https only. */
    lateinit var core: CoreService
    val keep = KeepService.beside(control)
    val weather = WeatherServer()
    /** The web pages a run places (PartySteps), which the service's page readers read; `-Dstarlings.web.port` fixes its port. */
    val web = WebPages(System.getProperty("starlings.web.port")?.toInt() ?: 0).also { control.calls.previewReader = it.reader }

    /** More steps, each part of the host in a file of its own: the first whose [Steps.perform] takes a verb runs it. */
    private val steps = mutableListOf<Steps>()

    /** The permission request last seen, and the one still waiting for the user's answer (the system's dialog on top). */
    private var seen: ShadowActivity.PermissionsRequest? = null
    private var asked: ShadowActivity.PermissionsRequest? = null

    /** The toasts the app's toast center showed since the screen last printed. */
    private val toasts = mutableListOf<StarlingsToastCenter.Item>()
    private var toast: StarlingsToastCenter.Item? = null

    /** Whether the app is in the background, across steps (home), until something brings it back. */
    private var away = false

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun run() {
        System.setProperty("starlings.weather", weather.origin)
        AndroidKeyStore.install()
        println("stand-in workspace: $origin")
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // The screen runs as in the Compose test environment: endless frame requests (a popup polling its
        // place, an endless transition) stop, and a frame comes only as the clock moves, not at each request.
        WindowRecomposerPolicy.setFactory(object : WindowRecomposerFactory {
            override fun createRecomposer(windowRootView: View) = windowRootView.createLifecycleAwareWindowRecomposer(FiniteAnimations)
        })
        ShadowChoreographer.setPaused(true)
        // Endless animations (the Welcome screen's) would keep the paused main looper from ever idling.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        steps += DeviceSteps(this)
        steps += PartySteps(this)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        settle()
        printScreen()
        val lines = System.getProperty("starlings.steps")?.let { File(it).readLines() } ?: generateSequence(::readlnOrNull).asIterable()
        for (line in lines) {
            val step = line.trim()
            if (step.isEmpty() || step.startsWith("#")) continue
            println("> $step")
            if (step == "quit") break
            runCatching { perform(step) }.onFailure { println("! ${it.message}") }
            settle()
            printScreen()
        }
        control.stop()
        core.stop()
        keep.stop()
        weather.close()
        web.close()
    }

    private fun perform(step: String) {
        val verb = step.substringBefore(' ')
        val rest = step.substringAfter(' ', "").trim()
        when (verb) {
            "tap" -> click(find(rest))
            "type" -> type(rest)
            "clear" -> editor().run { setSelection(0, length()); commitText("", 1) }
            "back" -> if (asked != null) answer(allow = false) else listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top().dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
            "longpress" -> search(rest) { SemanticsActions.OnLongClick in it.config }?.second?.let { click(it, long = true) } ?: touch(spot(rest), hold = true)
            "swipe" -> spot(rest.substringBeforeLast(' ')).let { touch(it, it.toward(rest.substringAfterLast(' '))) }
            "drag" -> touch(spot(rest.substringBeforeLast(" to ")), spot(rest.substringAfterLast(" to ")), hold = true)
            "pinch" -> pinch(spot(rest.substringBeforeLast(' ')), rest.substringAfterLast(' '))
            "allow", "deny" -> answer(verb == "allow")
            "background" -> background(rest.toDoubleOrNull() ?: 20.0)
            "home" -> leave()
            "recents" -> comeBack()
            "open" -> deliver(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
            "intent" -> deliver(Intent(rest.substringBefore(' ')).apply {
                rest.split(' ').drop(1).filter { '=' in it }.map { it.split('=', limit = 2) }.forEach { (key, value) ->
                    value.toBooleanStrictOrNull()?.let { putExtra(key, it) } ?: putExtra(key, value)
                }
            })
            "wait" -> idle(Duration.ofMillis(((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong()))
            "screenshot" -> screenshot(File(rest))
            else -> if (steps.none { it.perform(verb, rest) }) error("unknown step: $verb")
        }
    }

    /** Hands an intent to the running MainActivity, as the system does for a singleTop activity (brought to the front). */
    fun deliver(intent: Intent) {
        intent.component = ComponentName(activity, activity.javaClass)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
        comeBack()
    }

    /** The windows on the screen, bottom to top: the activity's, then its dialogs, sheets, menus and toasts (none while away). */
    fun windows(): List<View> = if (away) emptyList() else WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow && it.isShown }

    private fun params(window: View) = window.layoutParams as? LayoutParams

    /** The windows a finger reaches, top first: those above the top window that takes focus (a toast), and it. */
    private fun reachable(): List<View> = windows().let { all ->
        all.drop(all.indexOfLast { (params(it)?.flags ?: 0) and LayoutParams.FLAG_NOT_FOCUSABLE == 0 }.coerceAtLeast(0)).reversed()
    }

    /** The top window that takes keys and typing: a menu, sheet or dialog, else the activity's. */
    fun top(): View = reachable().lastOrNull() ?: error("the app is in the background (recents brings it back)")

    private fun liveRoots() = roots.filter { it.view.isAttachedToWindow }

    private fun nodesIn(window: View) = liveRoots().filter { it.view.rootView === window }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }

    fun nodes(): List<SemanticsNode> = windows().flatMap(::nodesIn)

    private fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)

    fun labels(node: SemanticsNode): List<String> = with(node.config) {
        (getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()) +
            getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** The element whose text is [text] in the top window a finger reaches that has one: an exact match first, then one that contains it. */
    private fun search(text: String, take: (SemanticsNode) -> Boolean): Pair<View, SemanticsNode>? =
        reachable().firstNotNullOfOrNull { window ->
            val found = nodesIn(window).filter(take)
            (found.firstOrNull { node -> labels(node).any { it.equals(text, ignoreCase = true) } }
                ?: found.firstOrNull { node -> labels(node).any { it.contains(text, ignoreCase = true) } })?.let { window to it }
        }

    /** The clickable element whose text is [text] (see [search]). */
    fun find(text: String): SemanticsNode = search(text) { SemanticsActions.OnClick in it.config }?.second
        ?: error("nothing to tap shows \"$text\"" + if (top() !== activity.window.decorView) " in the top window (back closes it)" else "")

    /** Clicks (or long-clicks) [node], as a finger does: a disabled element does nothing. */
    fun click(node: SemanticsNode, long: Boolean = false) {
        if (SemanticsProperties.Disabled in node.config) error("\"${labels(node).firstOrNull().orEmpty()}\" is disabled: nothing happens")
        node.config[if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick].action!!()
    }

    /** The keyboard's connection to the top window's focused editor. */
    private fun editor(): InputConnection {
        val editor = top().findFocus()?.takeIf { it.onCheckIsTextEditor() } ?: error("no text field has focus in the top window; tap one first")
        return editor.onCreateInputConnection(EditorInfo()) ?: error("the focused field takes no input")
    }

    private fun InputConnection.length() = getExtractedText(ExtractedTextRequest(), 0)?.text?.length ?: 0

    /** Types [text] as the keyboard does, where a finger that tapped the field's end put the cursor. */
    private fun type(text: String) = editor().run { setSelection(length(), length()); commitText(text, 1) }

    /** A point on the screen, and the window a finger there touches. */
    private class Spot(val window: View, val x: Float, val y: Float) {
        fun toward(way: String) = when (way) {
            "up" -> Spot(window, x, y - window.height / 2f)
            "down" -> Spot(window, x, y + window.height / 2f)
            "left" -> Spot(window, x - window.width / 2f, y)
            "right" -> Spot(window, x + window.width / 2f, y)
            else -> error("swipe up, down, left or right, not \"$way\"")
        }
    }

    /** [at] is a point x,y of the screen, or the centre of the element showing [at]. */
    private fun spot(at: String): Spot {
        Regex("""(\d+(?:\.\d+)?)\s*,\s*(\d+(?:\.\d+)?)""").matchEntire(at)?.let { point ->
            val (x, y) = point.destructured.toList().map(String::toFloat)
            val window = reachable().firstOrNull { window ->
                val (left, top) = IntArray(2).also(window::getLocationOnScreen)
                x >= left && y >= top && x < left + window.width && y < top + window.height
            }
            return Spot(window ?: top(), x, y)
        }
        val (window, node) = search(at) { true } ?: error("nothing shows \"$at\"")
        val spot = Spot(window, node.positionOnScreen.x + node.size.width / 2f, node.positionOnScreen.y + node.size.height / 2f)
        val (left, top) = IntArray(2).also(window::getLocationOnScreen)
        if (spot.x !in left.toFloat()..left + window.width - 1f || spot.y !in top.toFloat()..top + window.height - 1f)
            error("\"$at\" is off the screen (at ${spot.x.toInt()},${spot.y.toInt()}): swipe it into view first")
        return spot
    }

    /** A finger's stroke from [from] to [to] on [from]'s window, held first for a long press when [hold]. */
    private fun touch(from: Spot, to: Spot = from, hold: Boolean = false) {
        val (left, top) = IntArray(2).also(from.window::getLocationOnScreen)
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, along: Float) {
            val x = from.x + (to.x - from.x) * along - left
            val y = from.y + (to.y - from.y) * along - top
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN }
            from.window.dispatchTouchEvent(event)
            event.recycle()
        }
        // A frame a move, on the device clock; a hold in real time too, since the app's long-press timeouts are delays that real time ends.
        val frame = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        send(MotionEvent.ACTION_DOWN, 0f)
        if (hold) idle(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        if (to !== from) for (i in 1..10) frame().also { send(MotionEvent.ACTION_MOVE, i / 10f) }
        frame()
        send(MotionEvent.ACTION_UP, 1f)
    }

    /** Two fingers on [at], 20 px from it above and below, moving apart to 100 px (out) or together from there (in). */
    private fun pinch(at: Spot, way: String) {
        val (from, to) = mapOf("out" to (20f to 100f), "in" to (100f to 20f))[way] ?: error("pinch out or in, not \"$way\"")
        val (left, top) = IntArray(2).also(at.window::getLocationOnScreen)
        val down = SystemClock.uptimeMillis()
        val fingers = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun send(action: Int, gap: Float, count: Int = 2) {
            val points = Array(count) { MotionEvent.PointerCoords().apply { x = at.x - left; y = at.y - top + if (it == 0) -gap else gap; pressure = 1f; size = 1f } }
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, fingers, points, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
            at.window.dispatchTouchEvent(event)
            event.recycle()
        }
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        send(MotionEvent.ACTION_DOWN, from, count = 1)
        send(MotionEvent.ACTION_POINTER_DOWN or second, from)
        for (i in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            send(MotionEvent.ACTION_MOVE, from + (to - from) * i / 10)
        }
        send(MotionEvent.ACTION_POINTER_UP or second, to)
        send(MotionEvent.ACTION_UP, to, count = 1)
    }

    /** The user's answer to the pending permission request, handed back as the system's dialog does. */
    private fun answer(allow: Boolean) {
        val request = asked ?: error("the app asks for no permission")
        asked = null
        val permissions = request.requestedPermissions
        if (allow) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { result })
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
    }

    /** The app in the background for [seconds] (the clock moves on so far) and back, as Home and Recents do. */
    private fun background(seconds: Double) {
        leave()
        idle(Duration.ofMillis((seconds * 1000).toLong()))
        println("(${seconds}s in the background; the process lifecycle ${ProcessLifecycleOwner.get().lifecycle.currentState})")
        comeBack()
    }

    /** The Home key: MainActivity stops, and the app stays in the background until [comeBack]. */
    private fun leave() {
        if (away) return
        controller.pause().stop()
        away = true
    }

    /** Recents, or a start of MainActivity: the app comes back to the front. */
    private fun comeBack() {
        if (!away) return
        away = false
        controller.restart().resume()
    }

    /** Lets the app run until the screen holds still (its text laid out, drawn and the same for half a second, 10 s at most). */
    fun settle() {
        var last = ""
        var still = 0
        val until = System.nanoTime() + 10_000_000_000
        while (still < 4 && System.nanoTime() < until) {
            idle(Duration.ofMillis(120))
            playSystem()
            liveRoots().forEach { it.measureAndLayoutForTest() }
            draw()
            val now = nodes().joinToString("\n") { labels(it).joinToString() }
            still = if (now == last) still + 1 else 0
            last = now
        }
    }

    /** Where the device clock stands in real time: it moves as real time passes (and as a step says). */
    private var clockAt = System.nanoTime()

    fun idle(duration: Duration) {
        val until = System.nanoTime() + duration.toNanos()
        do {
            Thread.sleep(8)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clockAt))
            clockAt = now
            StarlingsToastCenter.shared.current.value?.takeIf { it !== toast }?.let { toast = it; toasts += it }
        } while (now < until)
    }

    /**
     * The system's part: a page the app opened is fetched as the Custom Tab does, and a redirect to an app link
     * comes back to MainActivity; the share sheet prints what is shared; a permission request waits for the user's answer.
     */
    private fun playSystem() {
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== seen }?.let { seen = it; asked = it }
        while (true) {
            val opened = shadowOf(app).nextStartedActivity ?: return
            val url = opened.data?.toString()
            // A permission request waits for its answer; a start of the app's own activity is the device part's.
            if (opened.action == PackageManager.ACTION_REQUEST_PERMISSIONS || opened.component?.packageName == app.packageName) continue
            // The share sheet shows what is shared: the text, or a text file's name and lines.
            opened.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.takeIf { opened.action == Intent.ACTION_CHOOSER }?.let { sent ->
                val file = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.takeIf { sent.type.orEmpty().startsWith("text/") }
                println("(share sheet: ${sent.getStringExtra(Intent.EXTRA_TEXT) ?: file?.let { "${it.lastPathSegment}\n" + app.contentResolver.openInputStream(it)!!.reader().use { r -> r.readText() } }})")
                continue
            }
            if (opened.action != Intent.ACTION_VIEW || url == null || !url.startsWith("http")) {
                println("(the app opened ${opened.action} ${url.orEmpty()})")
                continue
            }
            val location = runCatching {
                browser.newCall(Request.Builder().url(url).build()).execute().use { it.header("location") }
            }.getOrNull()
            println("(browser: $url${location?.let { " → $it" }.orEmpty()})")
            if (location != null && !location.startsWith("http")) deliver(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
        }
    }

    fun printScreen() {
        println("----")
        if (away) println("  (the app is in the background)")
        val printed = mutableListOf<String>()
        for ((i, window) in windows().withIndex()) {
            if (i > 0) println("  ~~")
            for (node in nodesIn(window)) {
                val text = labels(node).filter { it.isNotBlank() }.joinToString(" · ")
                if (text.isEmpty()) continue
                printed += text
                println(
                    when {
                        SemanticsActions.SetText in node.config -> "  <$text>"
                        SemanticsActions.OnClick in node.config -> "  [$text]"
                        else -> "  $text"
                    },
                )
            }
        }
        asked?.let { println("  ~~\n  Allow ${it.requestedPermissions.joinToString { p -> p.substringAfterLast('.') }}? (allow / deny)") }
        toasts.filter { toast -> printed.none { toast.text in it } }.forEach { println("  (toast: ${it.text})") }
        toasts.clear()
        println("----")
    }

    /** The whole screen drawn: each window where it stands, a dialog's dim behind it. */
    private fun draw(): Bitmap {
        val metrics = activity.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows()) {
            params(window)?.takeIf { it.flags and LayoutParams.FLAG_DIM_BEHIND != 0 }?.let { canvas.drawColor(Color.argb((it.dimAmount * 255).toInt(), 0, 0, 0)) }
            val (left, top) = IntArray(2).also(window::getLocationOnScreen)
            canvas.save()
            canvas.translate(left.toFloat(), top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    private fun screenshot(file: File) {
        file.outputStream().use { draw().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(screenshot: ${file.absolutePath})")
    }
}

/** Endless frame requests end at once, as the Compose test environment's policy ends them. */
private object FiniteAnimations : InfiniteAnimationPolicy {
    override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("no endless frames here")
}

/** A part of the host's steps: [perform] runs the step and returns true when [verb] is one of its own. */
interface Steps {
    fun perform(verb: String, rest: String): Boolean
}
