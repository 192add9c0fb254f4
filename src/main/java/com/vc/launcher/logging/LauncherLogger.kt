package com.vc.launcher.logging

/** The launcher's log: one line per message on standard error. */
object LauncherLogger {
    fun d(tag: String, throwable: Throwable? = null, message: () -> String) = log("D", tag, throwable, message)

    fun w(tag: String, throwable: Throwable? = null, message: () -> String) = log("W", tag, throwable, message)

    private fun log(level: String, tag: String, throwable: Throwable?, message: () -> String) {
        System.err.println("$level/$tag: ${message()}" + (throwable?.let { ": $it" } ?: ""))
    }
}
