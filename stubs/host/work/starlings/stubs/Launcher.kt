/*
 * The launcher: the host's part of a run here, where Robolectric stands in for the device. It starts
 * the stand-in servers on 127.0.0.1, boots the app (StarlingsApp and MainActivity) under Robolectric,
 * plays the browser for the sign-in redirect (follows the Custom Tab's URL and hands the callback
 * link back to MainActivity), delivers input read from stdin or a file and prints the screen's text
 * after each step. Input, one step a line:
 *   tap <text>          clicks the element showing or described by <text>
 *   type <text>         types into the focused text field (tap the field first)
 *   back                presses back
 *   open <link>         opens a link (ACTION_VIEW) in MainActivity
 *   intent <action> [key=value ...]   sends an intent with string extras to MainActivity
 *   wait [seconds]      lets the app run (1 second by default)
 *   screenshot <file>   writes the screen as a PNG
 *   quit
 * Run: mvn -q test-compile exec:java [-Dexec.args=<input file>]
 */
package work.starlings.stubs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.activity.ComponentActivity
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
import androidx.compose.ui.text.AnnotatedString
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import work.starlings.android.MainActivity
import work.starlings.stubs.control.ControlService
import work.starlings.stubs.core.CoreService
import work.starlings.stubs.device.AndroidKeyStore
import work.starlings.stubs.keep.KeepService
import work.starlings.stubs.weather.WeatherServer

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
class Session {
    private val roots = mutableListOf<ViewRootForTest>()
    private val browser = OkHttpClient.Builder().followRedirects(false).build()
    lateinit var activity: Activity
    val control = ControlService()
    val origin = control.start(System.getProperty("starlings.port")?.toInt() ?: 0)
    val core = CoreService.beside(control)
    val keep = KeepService.beside(control)
    val weather = WeatherServer()

    /** More steps, each part of the host in a file of its own: the first whose [Steps.perform] takes a verb runs it. */
    private val steps = mutableListOf<Steps>()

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
        Settings.Global.putFloat(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        printScreen()
        val lines = System.getProperty("starlings.steps")?.let { File(it).readLines() } ?: generateSequence(::readLine).asIterable()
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
    }

    private fun perform(step: String) {
        val verb = step.substringBefore(' ')
        val rest = step.substringAfter(' ', "").trim()
        when (verb) {
            "tap" -> click(find(rest))
            "type" -> {
                val field = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true && SemanticsActions.SetText in it.config }
                    ?: error("no text field has focus; tap one first")
                field.config[SemanticsActions.SetText].action!!(AnnotatedString(rest))
            }
            "back" -> (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
            "open" -> deliver(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
            "intent" -> deliver(Intent(rest.substringBefore(' ')).apply {
                rest.split(' ').drop(1).filter { '=' in it }.forEach { putExtra(it.substringBefore('='), it.substringAfter('=')) }
            })
            "wait" -> idle(Duration.ofMillis(((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong()))
            "screenshot" -> screenshot(File(rest))
            else -> if (steps.none { it.perform(verb, rest) }) error("unknown step: $verb")
        }
    }

    /** Hands an intent to the running MainActivity, as the system does for a singleTop activity. */
    fun deliver(intent: Intent) {
        intent.component = ComponentName(activity, activity.javaClass)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
    }

    private fun liveRoots() = roots.filter { it.view.isAttachedToWindow }

    fun nodes(): List<SemanticsNode> =
        liveRoots().flatMap { root -> walk(root.semanticsOwner.rootSemanticsNode) }

    private fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)

    fun labels(node: SemanticsNode): List<String> = with(node.config) {
        (getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()) +
            getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** The clickable element whose text is [text]: an exact match first, then one that contains it. */
    fun find(text: String): SemanticsNode {
        val clickable = nodes().filter { SemanticsActions.OnClick in it.config }
        return clickable.firstOrNull { node -> labels(node).any { it.equals(text, ignoreCase = true) } }
            ?: clickable.firstOrNull { node -> labels(node).any { it.contains(text, ignoreCase = true) } }
            ?: error("nothing to tap shows \"$text\"")
    }

    fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!()
    }

    /** Lets the app run until the screen holds still (its text laid out and the same for half a second, 10 s at most), playing the browser for any page it opened. */
    fun settle() {
        var last = ""
        var still = 0
        val until = System.nanoTime() + 10_000_000_000
        while (still < 4 && System.nanoTime() < until) {
            idle(Duration.ofMillis(120))
            playBrowser()
            liveRoots().forEach { it.measureAndLayoutForTest() }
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
        } while (now < until)
    }

    /** The Custom Tab's part: a page the app opened is fetched; a redirect to an app link comes back to MainActivity. */
    private fun playBrowser() {
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        while (true) {
            val opened = app.nextStartedActivity ?: return
            val url = opened.data?.toString()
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

    private fun printScreen() {
        println("----")
        for (node in nodes()) {
            val text = labels(node).filter { it.isNotBlank() }.joinToString(" · ")
            if (text.isEmpty()) continue
            println(
                when {
                    SemanticsActions.SetText in node.config -> "  <$text>"
                    SemanticsActions.OnClick in node.config -> "  [$text]"
                    else -> "  $text"
                },
            )
        }
        println("----")
    }

    private fun screenshot(file: File) {
        val view = liveRoots().lastOrNull()?.view?.rootView ?: activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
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
