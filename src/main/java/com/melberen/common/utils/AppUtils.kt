/*
 * Small process-wide helpers built on contextGlobal: the background flag, the privacy-consent flag
 * stored through Preference, process and manufacturer checks, log path and file creation, and
 * logging through xlog's Log.
 */
package com.melberen.common.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import com.melberen.common.contextGlobal
import com.melberen.common.debugGlobal
import com.melberen.common.delegate.Preference
import com.tencent.mars.xlog.Log
import java.io.File

/**
 * 应用是否在后台
 */
var appBackground = false
    /**
     * The private setter means only code in this file, through setAppBackground, can change the
     * flag.
     */
    private set

fun setAppBackground(background: Boolean) {
    appBackground = background
}

/**
 * 用户是否已同意隐私政策，应用在用户同意后设为true
 */
var appPrivacyGrant by Preference("app.privacy", false, "preference.system")

fun appPrivacyHasGrant() = appPrivacyGrant

/**
 * 设备厂商是否为华为
 */
val isHuawei get() = Build.MANUFACTURER.equals("huawei", true)

/**
 * 当前进程名，找不到时为空字符串
 */
fun getCurProcessName(): String {
    val manager = contextGlobal.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Matches this process's pid against the running processes; a null list or no match gives an
    // empty string, and checkMainProcess is then false.
    return manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName ?: ""
}

/**
 * 当前进程是否为主进程
 */
fun checkMainProcess() = getCurProcessName() == contextGlobal.packageName

/**
 * 日志目录：为空时使用应用files目录下的log
 */
fun String.getLogPath() = ifEmpty { "${contextGlobal.filesDir.absolutePath}/log" }

/**
 * isFile为false时创建目录（含父目录）；为true时以新的空文件替换该文件
 */
fun File.createFile(isFile: Boolean): File {
    // Deleting first means an existing file, even one holding data, is left empty;
    // OtherProcessTest sees a stale lock file come back with length 0.
    if (isFile) {
        parentFile?.mkdirs()
        delete()
        createNewFile()
    } else if (!exists()) {
        mkdirs()
    }
    return this
}

fun log(tag: String, msg: String) {
    Log.i(tag, msg)
}

fun logStackTrace(tag: String, throwable: Throwable) {
    Log.e(tag, throwable.stackTraceToString())
}

/**
 * 当前App环境：调试或发布、包名、版本名、SDK版本、设备厂商及型号
 */
fun getAppEnvironment(): String {
    val info = contextGlobal.packageManager.getPackageInfo(contextGlobal.packageName, 0)
    // Gives, for example, "release <package> <versionName> SDK 33 <manufacturer> <model>".
    return "${if (debugGlobal) "debug" else "release"} ${contextGlobal.packageName} " +
            "${info.versionName} SDK ${Build.VERSION.SDK_INT} ${Build.MANUFACTURER} ${Build.MODEL}"
}
