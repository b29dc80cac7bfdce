package com.gartetro.app

import android.content.res.AssetManager

/** 把 APK 的 assets/ 包成 WebAssets；读不到返回 null。 */
class AndroidAssets(private val mgr: AssetManager) : WebAssets {
    /**
     * Any open or read failure maps to null, not only a missing file.
     */
    override fun read(path: String): ByteArray? =
        try { mgr.open(path).use { it.readBytes() } } catch (_: Exception) { null }
}
