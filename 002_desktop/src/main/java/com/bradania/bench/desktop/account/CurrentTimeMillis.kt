/*
 * Supplies current wall-clock time in epoch milliseconds as a callable function object.
 */
package com.bradania.bench.desktop.account

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
