/*
 * Rethrows coroutine cancellation so catch-all error handling does not swallow it.
 */
package com.vc.launcher.coroutines

import kotlinx.coroutines.CancellationException

fun Throwable.rethrowIfCancellation() {
    if (this is CancellationException) throw this
}
