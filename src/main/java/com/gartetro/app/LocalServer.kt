package com.gartetro.app

/** apk 模块的路径前缀（对应 filesDir/module-apks/）。 */
const val MODULE_APK_PREFIX = "module-apks/"
