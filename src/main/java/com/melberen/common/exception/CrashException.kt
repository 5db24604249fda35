/*
 * Replaces the process-wide uncaught exception handler with one that logs the stack trace under
 * tag crash. It then passes the same thread and throwable to whatever handler was installed before
 * start ran.
 */
package com.melberen.common.exception

import com.melberen.common.utils.logStackTrace

/**
 * 崩溃捕获：记录未捕获的异常，再交给原来的处理器
 */
object CrashException : Thread.UncaughtExceptionHandler {

    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    fun start() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        logStackTrace("crash", throwable)
        defaultHandler?.uncaughtException(thread, throwable)
    }
}
