/*
 * Copies an input stream to an output stream with copyTo.
 */
package com.android.sdk.lib.common.util

import java.io.InputStream
import java.io.OutputStream

fun InputStream.copyStream(out: OutputStream) = copyTo(out)
