// Stand-in for the Mars xlog library's Log, which no registry here serves: only the members that
// common calls. Lines go to logcat until setLogImp hands them to an Xlog.
package com.tencent.mars.xlog

object Log {

    private var logImp: Xlog? = null

    fun setLogImp(imp: Xlog) {
        logImp = imp
    }

    fun i(tag: String, msg: String) = write("I", tag, msg)

    fun e(tag: String, msg: String) = write("E", tag, msg)

    private fun write(level: String, tag: String, msg: String) {
        logImp?.write(level, tag, msg) ?: console(level, tag, msg)
    }

    internal fun console(level: String, tag: String, msg: String) {
        if (level == "E") android.util.Log.e(tag, msg) else android.util.Log.i(tag, msg)
    }
}
