// Host stand-in: the device's screen and finger, for the start (Start) and the app's tests. It
// launches the activity under Robolectric, reads what Compose shows through its semantics (merged
// tree, every window, so dialogs too), taps, types, goes back, waits, scrolls, delivers a push the
// way the host does (by calling the app's messaging service), sends the app away for a while,
// touches the fingerprint sensor, answers a file picker, tells what the app asked the system to
// open and draws screenshots. Robolectric's sandbox loads it (PanelRunner), as it drives Android classes.
package stubs

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.findViewTreeOnBackPressedDispatcherOwner
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowChoreographer

object Screen {
    lateinit var controller: ActivityController<out Activity>
    val activity: Activity get() = controller.get()

    /** Starts [cls], by default the launcher activity that the manifest names (loaded by name), and settles it. */
    fun launch(cls: Class<out Activity>? = null): Activity {
        val app = RuntimeEnvironment.getApplication()
        // Frames follow the clock, as on a device; by default Robolectric runs every pending frame
        // at once, so an animation (the intro) would be over before the screen is seen.
        ShadowChoreographer.setPaused(true)
        // A second start closes the screen of the first, as leaving the app would.
        close()
        if (::controller.isInitialized && activity.application !== app) wakeUiDispatcher()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val target = cls ?: Class.forName(intent.component!!.className) as Class<out Activity>
        controller = Robolectric.buildActivity(target, intent.setClassName(app, target.name)).setup()
        // The process comes to the front with its activity, as on a device (see away).
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED
        settle()
        return activity
    }

    /**
     * Closes this test's screen as leaving the app does; the runner calls it after each test, so
     * that the screen's loops (a card's live polling) end with the test and never call the next app.
     */
    fun close() {
        if (!::controller.isInitialized || activity.isDestroyed || activity.application !== RuntimeEnvironment.getApplication()) return
        val state = (activity as LifecycleOwner).lifecycle.currentState
        if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
        if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
        controller.destroy()
    }

    /**
     * Compose runs its main-thread work through one dispatcher for the whole process, which posts
     * itself to the main looper once and then waits for that post to run. Robolectric empties the
     * looper between tests, so a post that an earlier test left is lost and the dispatcher would
     * wait for ever (the screen would never recompose): its callback runs here once, as that post would have.
     */
    private fun wakeUiDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val callback = dispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
        (callback as Choreographer.FrameCallback).doFrame(SystemClock.uptimeMillis() * 1_000_000)
    }

    /** The texts on screen, window by window in tree order; the n-th editable field shows as "[n] text". */
    fun texts(): List<String> {
        var field = 0
        return nodes().flatMap { n ->
            strings(n, SemanticsProperties.Text) +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${++field}] $it" })
        }
    }

    /** Taps the node whose text or description is [text] (else contains it), or its nearest clickable ancestor; the top window first. */
    fun click(text: String) = press(text, SemanticsActions.OnClick, "clickable")

    /** Holds a finger on the node that shows [text] (a long press), found as [click] finds it. */
    fun hold(text: String) = press(text, SemanticsActions.OnLongClick, "long-pressable")

    private fun press(text: String, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>, what: String) {
        val nodes = roots().asReversed().flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
        val clickable = { n: SemanticsNode -> generateSequence(n) { it.parent }.firstOrNull { action in it.config } }
        val target = nodes.firstNotNullOfOrNull { n -> clickable(n).takeIf { labels(n).any { it == text } } }
            ?: nodes.firstNotNullOfOrNull { n -> clickable(n).takeIf { labels(n).any { text in it } } }
            ?: error("nothing $what shows \"$text\"")
        check(SemanticsProperties.Disabled !in target.config) { "\"$text\" is disabled" }
        target.config[action].action!!.invoke()
        settle()
    }

    /** Flips the switch that stands beside [text] (in the same row), as a finger on the switch does. */
    fun toggle(text: String) {
        val nodes = roots().asReversed().flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
        val at = nodes.firstOrNull { n -> labels(n).any { it == text } } ?: nodes.firstOrNull { n -> labels(n).any { text in it } }
            ?: error("nothing shows \"$text\"")
        val switch = generateSequence(at) { it.parent }.firstNotNullOfOrNull { p ->
            walk(p).firstOrNull { SemanticsProperties.ToggleableState in it.config && SemanticsActions.OnClick in it.config }
        } ?: error("no switch beside \"$text\"")
        check(SemanticsProperties.Disabled !in switch.config) { "the switch beside \"$text\" is disabled" }
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Replaces the text of the n-th editable field (1-based, as texts() numbers them). */
    fun type(n: Int, text: String) {
        val field = nodes().filter { SemanticsProperties.EditableText in it.config }.getOrNull(n - 1) ?: error("no field $n")
        (field.config.getOrNull(SemanticsActions.SetText)?.action ?: error("field $n takes no text")).invoke(AnnotatedString(text))
        settle()
    }

    /** Drags the n-th slider on screen (1-based, in the order of texts()) to [value]. */
    fun slide(n: Int, value: Float) {
        val slider = nodes().filter { SemanticsActions.SetProgress in it.config }.getOrNull(n - 1) ?: error("no slider $n")
        slider.config[SemanticsActions.SetProgress].action!!.invoke(value)
        settle()
    }

    /** The back key: to the top window (a dialog closes), else to the activity. */
    fun back() {
        val owner = windows().lastOrNull()?.findViewTreeOnBackPressedDispatcherOwner() ?: activity as OnBackPressedDispatcherOwner
        owner.onBackPressedDispatcher.onBackPressed()
        settle()
    }

    /** Runs frames and waits for real threads (network) until a text on screen contains [text]. */
    fun waitFor(text: String, seconds: Int = 10) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (nodes().none { n -> (strings(n, SemanticsProperties.Text) + strings(n, SemanticsProperties.EditableText)).any { text in it } }) {
            check(System.currentTimeMillis() < end) { "\"$text\" did not show in $seconds s; on screen: ${texts()}" }
            repeat(5) { frame() }
            Thread.sleep(20)
        }
        settle()
    }

    /**
     * Scrolls the scrollable containers on screen (the top window's first), each from its start to
     * its end, until a text containing [text] is within them; fails with what is on screen if none
     * brings it. A lazy list goes to its start by ScrollToIndex; a scrolling column by ScrollBy, no
     * further than its range (a pull past the top would start a pull-to-refresh).
     */
    fun scroll(text: String) {
        val scrollables = roots().asReversed().flatMap { r ->
            walk(r.semanticsOwner.rootSemanticsNode).filter { SemanticsActions.ScrollBy in it.config }.map { r to it.id }
        }
        for ((root, id) in scrollables) {
            var steps = 0
            while (!inView(text) && steps < 100) {
                val n = walk(root.semanticsOwner.rootSemanticsNode).find { it.id == id } ?: break
                val vertical = SemanticsProperties.VerticalScrollAxisRange in n.config
                val range = n.config.getOrNull(if (vertical) SemanticsProperties.VerticalScrollAxisRange else SemanticsProperties.HorizontalScrollAxisRange) ?: break
                val at = range.value()
                val toIndex = n.config.getOrNull(SemanticsActions.ScrollToIndex)?.action
                val page = 0.8f * (if (vertical) n.size.height else n.size.width)
                val by = if (steps == 0) -at else if (toIndex != null) page else minOf(page, range.maxValue() - at)
                if (steps == 0 && toIndex != null) toIndex(0)
                else n.config[SemanticsActions.ScrollBy].action!!(if (vertical) 0f else by, if (vertical) by else 0f)
                settle()
                if (steps++ > 0 && range.value() == at) break
            }
            if (inView(text)) return
        }
        check(inView(text)) { "\"$text\" did not show after scrolling; on screen: ${texts()}" }
    }

    /**
     * The app goes to the background for [seconds] and comes back, as the user switching apps.
     * Robolectric runs no manifest providers, so the process's lifecycle (ProcessLifecycleOwner, one
     * for every test) does not follow the activity by itself: the host moves it as Android would.
     */
    fun away(seconds: Long) {
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.currentState = Lifecycle.State.RESUMED
        controller.pause().stop()
        process.currentState = Lifecycle.State.CREATED
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        controller.start()
        process.currentState = Lifecycle.State.STARTED
        controller.resume()
        process.currentState = Lifecycle.State.RESUMED
        settle()
    }

    /** The fingerprint sensor accepts the finger on the biometric prompt that shows. */
    fun finger() {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle()
    }

    /**
     * Answers the picker that the app opened last for a result (an ActivityResult contract such as
     * GetContent) with [file], as the device's chooser would when the user picks that file.
     */
    fun pick(file: File) {
        check(file.isFile) { "no such file: $file" }
        val shadow = shadowOf(activity)
        val asked = shadow.nextStartedActivityForResult ?: error("no picker is open")
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
        settle()
    }

    /** The activities that the app asked the system to start since the last call, each as "action data". */
    fun opened(): List<String> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return generateSequence { app.nextStartedActivity }.map { "${it.action} ${it.dataString.orEmpty()}".trim() }.toList()
    }

    /** Advances the main looper's clock by about a second, 20 ms at a time, so Compose draws its frames and animations end. */
    fun settle() = repeat(50) { frame() }

    /**
     * Delivers a push as Firebase would, through the app's messaging service, then taps the
     * notification that it posts (its content intent goes to the running activity). Returns what
     * the notification says, or that none was posted.
     */
    fun push(serverId: String, title: String, body: String): String {
        val app = RuntimeEnvironment.getApplication()
        // The user allowed notifications when the app asked (the system's dialog is the host's).
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val before = notifications.allNotifications
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName("uz.cstop.panel.push.PushService") as Class<Service>).create()
        (service.get() as FirebaseMessagingService).onMessageReceived(
            RemoteMessage.Builder("panel@fcm").addData("server_id", serverId).addData("title", title).addData("body", body).build()
        )
        service.destroy()
        settle()
        val posted = notifications.allNotifications.lastOrNull { n -> before.none { it === n } } ?: return "no notification posted"
        val said = "notification: ${posted.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${posted.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        val intent = posted.contentIntent?.let { shadowOf(it).savedIntent } ?: return "$said (no tap action)"
        controller.newIntent(intent)
        settle()
        return said
    }

    /** Draws every window onto one PNG the size of the activity's window: dialogs centred on a dimmed screen, popups at their place. */
    fun screenshot(file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (w in windows()) {
            val lp = w.layoutParams as? WindowManager.LayoutParams
            canvas.save()
            if (w !== decor && lp != null) {
                if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
                if (lp.gravity == Gravity.CENTER) canvas.translate((decor.width - w.width) / 2f, (decor.height - w.height) / 2f)
                else canvas.translate(lp.x.toFloat(), lp.y.toFloat())
            }
            w.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // A device lays out what changed before it draws each frame, and a lazy list composes its
        // rows in that layout; Robolectric draws nothing, so the host lays out here.
        roots().filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
    }

    /** The root views of the windows on screen, bottom first. */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter {
        // Windows of an earlier test's app may still be listed; only this app's count.
        it.isAttachedToWindow && it.visibility == View.VISIBLE && it.context.applicationContext === RuntimeEnvironment.getApplication()
    }

    private fun roots(): List<ViewRootForTest> = windows().flatMap(::composeViews)

    private fun composeViews(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> = roots().flatMap { walk(it.semanticsOwner.rootSemanticsNode) }

    private fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)

    private fun <T> strings(n: SemanticsNode, key: SemanticsPropertyKey<T>): List<String> =
        when (val v = n.config.getOrNull(key)) {
            is List<*> -> v.map { it.toString() }
            null -> emptyList()
            else -> listOf(v.toString())
        }

    /**
     * Whether a text containing [text] shows, its centre inside every scrollable container around it.
     * A scroll moves what is placed, which Compose lays out when it draws: lay out first, as a frame would.
     */
    private fun inView(text: String): Boolean {
        roots().forEach { it.measureAndLayoutForTest() }
        return nodes().any { n ->
            val centre = n.boundsInRoot.center
            (strings(n, SemanticsProperties.Text) + strings(n, SemanticsProperties.EditableText)).any { text in it } &&
                generateSequence(n.parent) { it.parent }.filter { SemanticsActions.ScrollBy in it.config }.all { it.boundsInRoot.contains(centre) }
        }
    }

    private fun labels(n: SemanticsNode): List<String> =
        strings(n, SemanticsProperties.Text).let { it + it.joinToString(" ") } + strings(n, SemanticsProperties.ContentDescription)
}
