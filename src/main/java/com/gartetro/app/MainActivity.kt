/*
 * Hosts the app in one WebView. onCreate builds a LocalServer over the system calendar and the APK
 * assets, starts it, and then points the WebView at its URL. Module APK sync runs on a separate
 * thread, and the background sync job is scheduled. onDestroy stops the server.
 */
package com.gartetro.app

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import kotlin.concurrent.thread

/**
 * 启动页：WebView 装本地服务的网页；起本地服务、展开模块 apk、挂后台同步。
 * 日历读权限框由这里弹（[CalendarShell]）。
 */
class MainActivity : Activity(), CalendarShell {
    private lateinit var server: LocalServer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity itself is passed as the CalendarShell, so a permission request from the
        // calendar source ends up in requestReadPermission below.
        server = LocalServer(applicationContext, AndroidSystemCalendar(applicationContext, this), AndroidAssets(assets))
        server.start()
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        setContentView(web)
        web.loadUrl(LocalServer.URL)
        // The sync runs off the main thread, so the page can be served before the modules are
        // listed; AppTest polls the module index for this reason.
        thread { ModuleApks.sync(this) }
        Tj1SyncScheduler.schedule(this)
    }

    override fun onDestroy() {
        server.stop()
        super.onDestroy()
    }

    override fun requestReadPermission() {
        requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR), AndroidSystemCalendar.REQ_CALENDAR)
    }
}
