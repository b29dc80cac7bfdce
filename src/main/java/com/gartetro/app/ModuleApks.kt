/*
 * Scans installed packages for timetable.module meta-data JSON and copies each matching package's
 * assets/module tree into filesDir/module-apks/<id>/. sync runs the whole pass for each package:
 * read the meta-data, check the id, copy the files, read an optional module.json, require the
 * entry file, then build an index entry. After the loop it deletes directories that no longer map
 * to a found id and writes index.json with the entries sorted. Each step catches its own
 * exceptions, so one bad package is skipped without stopping the others. LocalServer serves the
 * resulting files under the same module-apks/ prefix.
 */
package com.gartetro.app

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * 发现「其它 apk 装的模块」并展开给 frontend 加载。
 *
 * 约定：模块 apk 的 AndroidManifest.xml 里，在 <application> 下声明
 *   <meta-data android:name="timetable.module" android:value='{JSON，至少含 id}' />
 * 其 assets/module/ 目录会被展开到 filesDir/module-apks/<id>/，并聚合写出
 * filesDir/module-apks/index.json。已不存在的模块目录会被清掉。
 */
object ModuleApks {
    private const val DIR = "module-apks"
    const val META = "timetable.module"

    /** 展开到 filesDir/module-apks/ 并写好 index.json。返回基目录。 */
    fun sync(ctx: Context): File {
        val root = File(ctx.filesDir, DIR)
        try {
            // If the base directory cannot be created, the pass stops and returns the path without
            // scanning.
            if (!root.exists()) root.mkdirs()
        } catch (_: Exception) { return root }
        // Keyed by id, so a later package with the same id replaces the earlier entry while
        // keeping its insertion slot, and its copy overwrites the same directory.
        val found = LinkedHashMap<String, JSONObject>() // id → 模块条目
        val pm = ctx.packageManager
        val pkgs = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                // GET_META_DATA is needed so that applicationInfo.metaData is filled in; a failing
                // package query yields an empty list, and the cleanup below then removes every
                // module directory.
                pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
            else @Suppress("DEPRECATION") pm.getInstalledPackages(PackageManager.GET_META_DATA)
        } catch (_: Exception) { emptyList() }
        for (pkg in pkgs) {
            val meta = try { readMeta(pkg) ?: continue } catch (_: Exception) { continue } // 该 apk 有问题只跳过它，不影响其它 apk
            val id = meta.optString("id").trim()
            // An id must be 1 to 40 characters, starting with a lowercase letter or digit and
            // followed by lowercase letters, digits, dots, underscores or hyphens; e.g. my.view
            // passes, while MyView is skipped before anything is copied.
            if (!ID_OK.matches(id)) continue
            val dir = File(root, id)
            try {
                copyFromApk(ctx, pkg.packageName, dir) // 每次覆盖展开
                val mj = readModuleJson(dir)
                val entry = mj.optString("entry", "view.js")
                // Without the entry file (view.js by default), the freshly copied directory is
                // removed and the package is skipped.
                if (!File(dir, entry).isFile) { dir.deleteRecursively(); continue }
                // nav comes only from the meta-data and falls back to views when it is not one of
                // NAVS.
                val nav = meta.optString("nav", "views").let { if (it in NAVS) it else "views" }
                found[id] = JSONObject().apply {
                    put("id", id)                               // 展开目录名即 id
                    put("nav", nav)                             // 取自 apk meta-data
                    // order prefers the meta-data, then module.json, then 50; name, icon and
                    // version prefer module.json over the meta-data.
                    put("order", meta.optInt("order", mj.optInt("order", 50)))
                    put("name", mj.optString("name", meta.optString("name", id)))
                    put("icon", mj.optString("icon", meta.optString("icon", "🧩")))
                    put("desc", mj.optString("desc", ""))
                    put("version", mj.optString("version", pkg.versionName ?: ""))
                    put("entry", entry)
                    put("view", mj.optString("view", ""))
                    put("apk", pkg.packageName)                 // 出处包名
                }
            } catch (_: Exception) { continue } // 展开某一个 apk 失败不影响其它
        }
        // 清磁盘上已不存在的 apk 模块目录
        try {
            // Removes everything under the base directory except index.json whose name is not a
            // found id, which also drops directories of packages that failed in this pass.
            root.listFiles()?.forEach { if (it.name != "index.json" && it.name !in found.keys) it.deleteRecursively() }
        } catch (_: Exception) {}
        try {
            val arr = JSONArray()
            // Entries are sorted by nav text, then order, then name, e.g. tools entries come
            // before views entries.
            found.values.sortedWith(compareBy({ it.optString("nav") }, { it.optInt("order") }, { it.optString("name") }))
                .forEach { arr.put(it) }
            // Written as {"modules":[...]} at the top of the base directory, replacing any earlier
            // index.
            File(root, "index.json").writeText(JSONObject().put("modules", arr).toString(), Charsets.UTF_8)
        } catch (_: Exception) {} // 聚合写出失败不影响已展开的模块
        return root
    }

    private fun readMeta(pkg: PackageInfo): JSONObject? {
        val ai = pkg.applicationInfo ?: return null
        val raw = ai.metaData?.getString(META) ?: return null
        val o = try { JSONObject(raw) } catch (_: Exception) { return null }
        // Meta-data that is missing, is not valid JSON, or lacks an id key counts as no module.
        return if (o.has("id")) o else null
    }

    private fun copyFromApk(ctx: Context, pkgName: String, dir: File) {
        // If the package context cannot be created, the target directory is left as it is, and the
        // entry check in sync decides whether it survives.
        val assets = try { ctx.createPackageContext(pkgName, 0).assets } catch (_: Exception) { return }
        // The old copy is deleted first, so files removed from the package do not linger.
        if (dir.exists()) try { dir.deleteRecursively() } catch (_: Exception) {}
        try { dir.mkdirs() } catch (_: Exception) {}
        copyTree(assets, "module", dir)
    }

    private fun copyTree(assets: AssetManager, from: String, to: File) {
        // AssetManager.list gives an empty array for a file, so an empty list is treated as a file
        // and opened; if opening fails, as for an empty or missing folder, nothing is written.
        val names = try { assets.list(from) } catch (_: Exception) { return } ?: return
        if (names.isEmpty()) {
            val ins = try { assets.open(from) } catch (_: Exception) { return }
            try {
                ins.use { input -> FileOutputStream(to).use { out -> input.copyTo(out) } }
            } catch (_: Exception) {}
            return
        }
        if (!to.exists()) try { to.mkdirs() } catch (_: Exception) {}
        // Empty names and names containing .. are not followed.
        for (n in names) if (n.isNotEmpty() && !n.contains("..")) {
            copyTree(assets, "$from/$n", File(to, n))
        }
    }

    private fun readModuleJson(dir: File): JSONObject = try {
        val f = File(dir, "module.json")
        // A missing or unparsable module.json gives {}, so every field falls back to the meta-data
        // or to its default.
        if (f.isFile) JSONObject(f.readText(Charsets.UTF_8)) else JSONObject()
    } catch (_: Exception) { JSONObject() }

    // id 须是目录安全的名字
    private val ID_OK = Regex("^[a-z0-9][a-z0-9._-]{0,39}$")
    private val NAVS = setOf("views", "tools", "hidden")
}
