/*
 * Appends timestamped lines to one file per day in the directory passed to init, and mirrors each
 * line to logcat. write opens the day's file on first use; when the date changes, it closes the
 * old writer, opens the new file in append mode and prunes old files. Until init has run, write
 * returns early, so lines reach neither the file nor logcat. A single lock guards the writer, the
 * current day and the two formatters.
 */
package co.welriro.browser.core

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persistent diagnostic log. Human-readable, one file per day, kept two weeks.
 */
object Log {
    private var dir: File? = null
    private var writer: PrintWriter? = null
    /**
     * Empty until the first write, so the first write always opens a file.
     */
    private var currentDay: String = ""
    private val lock = Any()
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US)
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private const val KEEP_DAYS = 14

    fun init(logsDir: File) {
        dir = logsDir
        logsDir.mkdirs()
    }

    /**
     * Holds today's name even if nothing has been written yet, and is null before init.
     */
    fun currentFile(): File? = dir?.let { File(it, "browser-${synchronized(lock) { dayFmt.format(Date()) }}.log") }

    /**
     * Newest first, because yyyy-MM-dd names sort lexically in date order.
     */
    fun files(): List<File> = dir?.listFiles { f -> f.name.startsWith("browser-") && f.name.endsWith(".log") }
        ?.sortedByDescending { it.name }
        ?: emptyList()

    fun info(category: String, message: String) = write("INFO", category, message)
    fun warn(category: String, message: String) = write("WARN", category, message)
    fun error(category: String, message: String, ex: Throwable? = null) =
        write("ERROR", category, if (ex != null) "$message | ${ex.javaClass.simpleName}: ${ex.message}" else message)

    private fun write(level: String, category: String, message: String) {
        val now = Date()
        // Line breaks are flattened so that each entry stays on one line for tail.
        val clean = message.replace("\r", " ").replace("\n", " ")
        // The formatters are not thread-safe, so they are used under the lock only.
        synchronized(lock) {
            val line = "${stamp.format(now)} [$level] [$category] $clean"
            try {
                // This return leaves write entirely, skipping the logcat call below as well.
                val d = dir ?: return
                val day = dayFmt.format(now)
                if (writer == null || day != currentDay) {
                    writer?.close()
                    d.mkdirs()
                    // Append mode keeps earlier lines when the same day's file is reopened, and
                    // autoflush writes out each println.
                    writer = PrintWriter(FileWriter(File(d, "browser-$day.log"), true), true)
                    currentDay = day
                    // Pruning runs only when a file is opened, so on the first write and then once
                    // per day change.
                    prune(d)
                }
                writer?.println(line)
            } catch (_: Exception) {
                // Logging must never crash the app.
            }
        }
        // Tags are prefixed "welriro."; any level other than ERROR or WARN goes to logcat as info.
        if (level == "ERROR") android.util.Log.e("welriro.$category", clean)
        else if (level == "WARN") android.util.Log.w("welriro.$category", clean)
        else android.util.Log.i("welriro.$category", clean)
    }

    private fun prune(d: File) {
        try {
            // 14 days gives 1,209,600,000 ms; the 24L keeps the arithmetic in Long.
            val cutoff = System.currentTimeMillis() - KEEP_DAYS * 24L * 60 * 60 * 1000
            // Age comes from the modification time, not the date in the name, so today's file,
            // touched on every write, is kept.
            d.listFiles()?.filter { it.name.startsWith("browser-") && it.lastModified() < cutoff }
                ?.forEach { it.delete() }
        } catch (_: Exception) {}
    }

    /**
     * Reads only today's file. For example, a 1000-line file with the default returns its last 400
     * lines joined by newlines.
     */
    fun tail(maxLines: Int = 400): String {
        val f = currentFile() ?: return ""
        if (!f.exists()) return ""
        return try {
            f.readLines().takeLast(maxLines).joinToString("\n")
        } catch (e: Exception) {
            "cannot read log: ${e.message}"
        }
    }
}
