package com.zm.common

/**
 * The app framework's entry point: one instance, reached as [Kue.kue] or [Kue.get]; the
 * framework's services (shared preferences, HTTP) hang on it as extensions.
 */
class Kue private constructor() {
    companion object {
        val kue = Kue()

        fun get() = kue
    }
}
