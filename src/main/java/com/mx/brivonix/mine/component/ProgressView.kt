package com.mx.brivonix.mine.component

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The page's loading bar: a thin horizontal bar, setProgress(0..100). */
class ProgressView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal)
