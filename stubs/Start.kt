// Host stand-in: the start. Runs the app as Android would (App, then the launcher activity that the
// manifest names) under Robolectric with the stand-in API, and plays the steps file given with
// -Dsteps, one step a line, '#' comments:
//   tap <text> | hold <text> | type <n> <text> | back | wait <text> | scroll <text> | push <server_id> <title> | <body>
//   | slide <n> <value> | away <seconds> | finger | release <versionCode> <versionName> | ended <login> | follow | pick <path>
// After the start and after each step it prints the texts on screen and each activity that the app
// asked the system to start ("-> opens <action> <data>"), and writes target/start/NN-<step>.png.
// Surefire's default includes skip it; run it on purpose:
//   mvn -B -q test -Dtest=Start -Dsteps=path/to/steps.txt
package stubs

import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(PanelRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class Start {
    /** The data of the last activity that the app asked the system to start: a link it opened outside. */
    private var opened: String? = null

    @Test
    fun start() {
        Screen.launch()
        play(System.getProperty("steps")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() }.orEmpty())
    }

    /** Plays [lines] on the activity that Screen has launched, showing the screen first and after each step. */
    fun play(lines: List<String>) {
        val dir = File("target/start").apply { deleteRecursively() }
        show(dir, 0, "start")
        lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEachIndexed { i, step ->
            val verb = step.substringBefore(' ')
            val rest = step.substringAfter(' ', "").trim()
            println("== %02d %s".format(i + 1, step))
            try {
                when (verb) {
                    "tap" -> Screen.click(rest)
                    "hold" -> Screen.hold(rest)
                    "switch" -> Screen.toggle(rest)
                    "type" -> Screen.type(rest.substringBefore(' ').toInt(), rest.substringAfter(' ', ""))
                    "back" -> Screen.back()
                    "wait" -> Screen.waitFor(rest)
                    "scroll" -> Screen.scroll(rest)
                    "slide" -> Screen.slide(rest.substringBefore(' ').toInt(), rest.substringAfter(' ', "").toFloat())
                    "away" -> Screen.away(rest.toLong())
                    "finger" -> Screen.finger()
                    "release" -> StandIn.announceUpdate(rest.substringBefore(' ').toLong(), rest.substringAfter(' ', "").trim(), false)
                    "ended" -> println("sessions ended: ${StandIn.endSessions(rest)}")
                    // The owner of the game server at that address adds the claim code that the app shows to its hostname.
                    "claim" -> StandIn.renameGameServer(rest, StandIn.state.monitoring.hosts.first { it.address == rest }.hostname +
                        " " + Screen.texts().first { it.startsWith("cstop-") })
                    "follow" -> println("followed: ${follow(opened ?: error("the app opened no link"))}")
                    "pick" -> Screen.pick(File(rest))
                    "push" -> println(Screen.push(rest.substringBefore(' '),
                        rest.substringAfter(' ', "").substringBefore('|').trim(), rest.substringAfter('|', "").trim()))
                    else -> error("unknown step: $step")
                }
            } finally {
                show(dir, i + 1, verb)
            }
        }
    }

    /** The user's browser or Telegram opens [url] outside the app (a plain GET); gives the status and the page's first line. */
    private fun follow(url: String): String = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
        .use { "${it.code} ${it.body?.string().orEmpty().lineSequence().first()}" }

    private fun show(dir: File, n: Int, name: String) {
        if (n == 0) println("== 00 start")
        Screen.texts().forEach(::println)
        Screen.opened().forEach { println("-> opens $it"); opened = it.substringAfter(' ', "").ifEmpty { opened } }
        val png = File(dir, "%02d-%s.png".format(n, name))
        Screen.screenshot(png)
        println("-> $png")
    }
}
