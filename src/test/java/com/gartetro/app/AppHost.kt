/*
 * Runs the app interactively inside Robolectric. main passes its arguments through a system
 * property into a JUnit run of the run test. That test installs the given files, starts
 * MainActivity and loops on console commands. Input is read on a daemon thread into a queue, so
 * the loop can keep idling the main looper between polls.
 */
package com.gartetro.app

import android.os.Looper
import com.gartetro.stubs.CalendarProvider
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * README 的启动命令：Robolectric 当宿主跑 MainActivity，一直开着，打印本地服务地址。
 * 参数：模块 apk（*.apk）、已有的 db.json（拷进 filesDir）和日历替身的数据文件（其它 *.json）。
 * 敲命令替手机做事：job 跑同步任务，alarm 送达下一个闹钟，grant 允许日历权限，quit 退出。
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Arguments arrive newline-joined from main; blank entries are dropped.
        val args = System.getProperty(ARGS).orEmpty().split('\n').filter { it.isNotBlank() }
        for (file in args.map(::File).filter { it.name.endsWith(".json") }) {
            // Only a file named exactly db.json becomes app data. Any other .json file is
            // registered as the calendar source, and a later one replaces an earlier one.
            if (file.name == "db.json") file.copyTo(File(app.filesDir, "db.json"), true) else CalendarProvider.register(file)
        }
        // APKs are installed before the activity starts, so the module sync launched in onCreate
        // can see them.
        args.filter { it.endsWith(".apk") }.forEach { Phone.install(app, File(it)) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("app: ${LocalServer.URL}  (job / alarm / grant / quit)")
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { lines.put(it.trim()) } }
        while (true) {
            val cmd = lines.poll(100, TimeUnit.MILLISECONDS)
            // Idled every 100 ms even with no command, so work posted to the main thread keeps
            // running while waiting for input.
            shadowOf(Looper.getMainLooper()).idle()
            when (cmd) {
                null, "" -> continue
                "job" -> {
                    Phone.runSyncJob(app)
                    println("db.json: " + File(app.filesDir, "db.json").let { if (it.isFile) it.readText() else "(none)" })
                }
                "alarm" -> println(Phone.deliverAlarm(app) ?: "no alarm set")
                "grant" -> Phone.grant(controller.get())
                "quit" -> break
                else -> println("job / alarm / grant / quit")
            }
        }
        // Tearing the activity down reaches onDestroy, which stops the local server.
        controller.pause().stop().destroy()
    }

    companion object {
        private const val ARGS = "timetable.host.args"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(ARGS, args.joinToString("\n"))
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            // The process exit code reports whether the test passed: 0 on success and 1 after
            // printing each failure trace.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
