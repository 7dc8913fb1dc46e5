/*
 * Collects the lines Timber passes to this tree in memory and lets the user mail them as a
 * temporary file attachment. log appends under logLock. sendLog writes the buffer to the external
 * cache, hands a chooser intent to the caller's sender, then removes the lines it wrote. The
 * companion keeps one shared tree for getOrCreateTree callers.
 */
package com.rallatec.smartdrive.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import java.io.File

import timber.log.Timber

class EmailLogTree : timber.log.Timber.Tree() {

    var traceLog = mutableListOf<String>()
    val logLock = Any()

    companion object {
        private var _sharedEmailLogTree: EmailLogTree? = null

        fun getOrCreateTree() =
                _sharedEmailLogTree ?: EmailLogTree().apply { _sharedEmailLogTree = this }
    }

    override fun log(priority: Int, tag: String?, message: String?, t: Throwable?) {
        // Priorities outside Android's Log constants are recorded as UNKNOWN; WARN with tag BLE
        // and message lost stores "WARN BLE lost", and a null tag prints as null.
        val priorityString = when (priority) {
            Log.VERBOSE -> "VERBOSE"
            Log.DEBUG -> "DEBUG"
            Log.INFO -> "INFO"
            Log.WARN -> "WARN"
            Log.ERROR -> "ERROR"
            Log.ASSERT -> "ASSERT"
            else -> {"UNKNOWN"}
        }
        synchronized(logLock) { traceLog.add("$priorityString $tag $message") }

    }

    fun sendLog(context: Context, sender: (intent: Intent) -> Unit ) {
        // With nothing logged, no file is created and no intent is sent.
        if (traceLog.isNotEmpty()) {

            val fileLocation = File.createTempFile("debug", ".log", context.externalCacheDir)
            // The count is taken under the same lock as the write, so the later removal only drops
            // lines that reached the file.
            val written = synchronized(logLock) {
                fileLocation.writeText(traceLog.joinToString("\n"))
                traceLog.size
            }
            fileLocation.setReadable(true)
            val path = Uri.fromFile(fileLocation)

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("debug-logs@app.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, "SmartDrive log")
            intent.putExtra(Intent.EXTRA_STREAM, path)

            try {
                sender(Intent.createChooser(intent, "Send mail..."))
                // The sent lines are cleared only if sender returns without
                // ActivityNotFoundException; when no mail handler exists, they are kept for a later
                // attempt. Lines logged since the file was written stay for the next one.
                synchronized(logLock) { traceLog.subList(0, written).clear() }
            } catch (ex: android.content.ActivityNotFoundException) {
            }
        }
    }

    fun sendLog(fromActivity: Activity) {
        sendLog(fromActivity) {
            fromActivity.startActivityForResult(it, 333)
        }
    }
}
