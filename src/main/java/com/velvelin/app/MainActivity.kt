package com.velvelin.app

import android.graphics.Typeface

/**
 * Created once and shared; an unknown family falls back to the default typeface.
 */
val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
