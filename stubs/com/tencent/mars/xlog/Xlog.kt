// Stand-in for the Mars xlog library, which no registry here serves: only the members that common
// calls. It writes plain text lines to <logDir>/<namePrefix>_<yyyyMMdd>.xlog, with no native code,
// no cache folder, no compression and no encryption.
package com.tencent.mars.xlog

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Xlog {

    fun write(level: String, tag: String, msg: String) {
        val now = Date()
        val line = "${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)} $level/$tag: $msg\n"
        synchronized(Xlog::class.java) {
            val dir = File(logDir).apply { mkdirs() }
            File(dir, "${namePrefix}_${SimpleDateFormat("yyyyMMdd", Locale.US).format(now)}.xlog")
                .appendText(line)
        }
        if (consoleOpen) {
            Log.console(level, tag, msg)
        }
    }

    companion object {
        private var logDir = ""
        private var namePrefix = ""
        private var consoleOpen = false

        /**
         * This stub ignores level, so every line is written, whereas Mars xlog's open sets a
         * minimum level below which lines are dropped.
         */
        @Suppress("UNUSED_PARAMETER")
        fun open(isLoadLib: Boolean, level: Int, mode: Int, cacheDir: String, logDir: String,
                 namePrefix: String, pubKey: String) {
            this.logDir = logDir
            this.namePrefix = namePrefix
        }

        fun setConsoleLogOpen(open: Boolean) {
            consoleOpen = open
        }
    }
}
