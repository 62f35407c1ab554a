/*
 * Keeps a report of the latest uncaught crash in a private file. install puts a handler in front
 * of the existing one, and take reads the report once and deletes it.
 */
package uz.cstop.panel

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

object CrashLog {
    private const val FILE = "last_crash.txt"

    /** Call once at startup: writes uncaught crashes to a local file, then passes them on to the previous handler. */
    fun install(ctx: Context) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                // writeText overwrites the file, so only the newest crash is kept, and the stack
                // trace is cut to 12000 characters.
                File(ctx.filesDir, FILE).writeText(
                    "CS-TOP Panel ${BuildConfig.VERSION_NAME} · Android ${Build.VERSION.RELEASE} · " +
                        "${Build.MANUFACTURER} ${Build.MODEL}\n" +
                        "thread: ${thread.name}\n\n${sw.toString().take(12000)}"
                )
            }
            previous?.uncaughtException(thread, e)
        }
    }

    fun take(ctx: Context): String? =
        File(ctx.filesDir, FILE).takeIf { it.exists() }?.let {
            val text = try { it.readText() } catch (e: Exception) { null }
            // The file is deleted even when reading fails. The result is null when there is no
            // file or it could not be read.
            it.delete()
            text
        }
}
