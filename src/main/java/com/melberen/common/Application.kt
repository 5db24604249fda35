/*
 * Sets up process-wide state for the library. install stores the application context that
 * contextGlobal exposes, and registers Activity tracking, crash capture, an RxJava error handler
 * and network-change monitoring. install must run before contextGlobal, setAppFontMode or
 * setDebugGlobal are used, because contextGlobal throws while no context is stored. The font scale
 * is kept in appFontScale and written into the scaledDensity of the application resources.
 * setDebugGlobal deletes expired xlog files when run in the main process and opens xlog with a
 * prefix chosen per process.
 */
package com.melberen.common

import android.annotation.SuppressLint
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.os.Build
import android.webkit.WebView
import com.melberen.common.exception.CrashException
import com.melberen.common.model.FontType
import com.melberen.common.utils.ActivityExt
import com.melberen.common.utils.NetConnectService
import com.melberen.common.utils.checkMainProcess
import com.melberen.common.utils.createFile
import com.melberen.common.utils.getCurProcessName
import com.melberen.common.utils.getLogPath
import com.melberen.common.utils.isHuawei
import com.melberen.common.utils.logStackTrace
import com.melberen.common.utils.setAppBackground
import com.tencent.mars.xlog.Log
import com.tencent.mars.xlog.Xlog
import io.reactivex.plugins.RxJavaPlugins
import java.io.File
import java.io.RandomAccessFile
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Only install assigns this, and it stores context.applicationContext rather than the object
 * passed in.
 */
@SuppressLint("StaticFieldLeak")
private var contextGlobalInstance :Context? = null

/**
 * 程序是否运行在debug模式
 */
var debugGlobal = false
    private set

/**
 * 程序的全局上下文
 */
val contextGlobal : Context get() = contextGlobalInstance?:throw RuntimeException("install first")

/**
 * 应用程序字体大小
 */
var appFontScale = 1.1F
    private set

/**
 * 初始化全局上下文、Activity生命周期回调、崩溃捕获及网络变化监听
 * @attr netStateMultiProcess 网络变化服务是否在非主进程中也注册
 * @return void
 */
@JvmOverloads
fun install(context: Application, netStateMultiProcess: Boolean = true){
    // A second install call keeps the first context and registers nothing again.
    if (contextGlobalInstance != null){
        return
    }
    contextGlobalInstance = context.applicationContext
    context.registerActivityLifecycleCallbacks(ActivityExt.lifecycleCallbacks)
    CrashException.start()
    hookWebViewMultiProcess()
    // Runs after contextGlobalInstance is assigned, since setAppFontMode reads contextGlobal and
    // would throw before that.
    setAppFontMode(FontType.STANDARD)
    RxJavaPlugins.setErrorHandler { logStackTrace("default", it) }
    // When netStateMultiProcess is false, the network service is registered only in the main
    // process.
    if (netStateMultiProcess || checkMainProcess()){
        NetConnectService.register()
    }
}

/**
 * 修改字体
 * @attr mode 字体模式
 * @return Unit
 */
fun setAppFontMode(mode: FontType){
    appFontScale = when(mode){
        FontType.SMALL -> 1.0f
        FontType.LARGE -> 1.3f
        else -> 1.1f
    }
    // Overrides the system font size, e.g. density 3.0 with LARGE gives scaledDensity 3.9.
    contextGlobal.resources.displayMetrics.scaledDensity = contextGlobal
            .resources.displayMetrics.density * appFontScale
}

/**
 * 内存回收回调，界面隐藏时标记应用进入后台
 * @attr level 内存压力
 * @return void
 */
fun trimMemory(level: Int){
    // Every other memory level leaves the background flag unchanged.
    if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN){
        setAppBackground(true)
    }
}

/**
 * 设置是否是调试环境
 * @param consoleOpen 是否开启调试控制台
 * @param logTime 日志保存天数
 * @param logRoot 日志根目录
 * @param pubKey 如果需要加密日志，不传或空字符串代表不需要加密
 * @param logNamePrefix 生成的Log的前缀(不能包括下划线)，默认为Log
 * @return Unit
 */
@JvmOverloads
fun setDebugGlobal(consoleOpen: Boolean, logTime: Int = 7, logRoot: String = "",
                   pubKey: String = "", logNamePrefix: String = "Log"){
    debugGlobal = true
    var mLogPrefix = logNamePrefix
    val procName = getCurProcessName()
    // Only the process named exactly as the package deletes expired logs, on a background thread,
    // and any error there is swallowed.
    if (procName == contextGlobal.packageName){
        thread {
            try {
                val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                val logDir = File(logRoot.getLogPath()).createFile(false)
                logDir.listFiles()?.forEach {
                    if (it.name.endsWith(".xlog")){
                        // Reads the text between the first "_" and the first "." as yyyyMMdd. A
                        // name that fails to parse gives null and is skipped.
                        val dateText = it.name.substring(it.name.indexOf("_") + 1,
                                it.name.indexOf("."))
                        val date = sdf.parse(dateText, ParsePosition(0))
                        // logTime counts days of 86400000 ms, so the default of 7 deletes files
                        // dated more than 604800000 ms before now.
                        if (date != null && System.currentTimeMillis() - date.time > logTime * 86400000L){
                            it.delete()
                        }
                    }
                }
            }catch (e: Throwable){

            }
        }
    }else if (procName.contains(":")){
        // For a process named "pkg:push" and the default prefix, the log prefix becomes "Logpush".
        mLogPrefix += procName.substring(procName.indexOf(":") + 1)
    }else{
        // A process name with no colon replaces the prefix entirely.
        mLogPrefix = procName
    }
    // An empty prefix leaves xlog unopened, so Log keeps its previous implementation.
    if (mLogPrefix.isNotEmpty()){
        Xlog.open(true, 1, 0,
                "${contextGlobal.cacheDir}/xlog", logRoot.getLogPath(), mLogPrefix, pubKey)
        Log.setLogImp(Xlog())
        Xlog.setConsoleLogOpen(consoleOpen)
    }
}

/**
 * 多进程使用WebView时为每个进程设置独立的数据目录，并处理残留的锁文件
 */
private fun hookWebViewMultiProcess(){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
        try {
            val procName = getCurProcessName()
            if (procName != contextGlobal.packageName){
                // Each non-main process gets a WebView data directory suffix named after that
                // process, and the lock paths below use the same suffix.
                WebView.setDataDirectorySuffix(procName)
            }
            val lockFileName = "/webview_data.lock"
            val dataDir = contextGlobal.dataDir.absolutePath
            val suffix = if (procName != contextGlobal.packageName) "_$procName" else ""
            val lockPaths = mutableListOf("$dataDir/app_webview$suffix$lockFileName")
            if (isHuawei){
                lockPaths.add("$dataDir/app_hws_webview$suffix$lockFileName")
            }
            lockPaths.forEach {
                val lockFile = File(it)
                if (lockFile.exists()){
                    try {
                        // If the lock can be taken, it is released at once. If tryLock throws, or
                        // returns null so that close() throws, the file is passed to
                        // createFile(true).
                        RandomAccessFile(it, "rw").use { raf ->
                            val lock = raf.channel.tryLock()
                            lock.close()
                        }
                    }catch (e: Exception){
                        lockFile.createFile(true)
                    }
                }
            }
        }catch (e: Throwable){

        }
    }
}
