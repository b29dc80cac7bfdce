package com.gartetro.app

/**
 * 网页资源读取抽象：按路径返回字节。
 */
interface WebAssets {
    /**
     * Returns the whole resource at path as one byte array, or null when it can't be read.
     */
    fun read(path: String): ByteArray?
}
