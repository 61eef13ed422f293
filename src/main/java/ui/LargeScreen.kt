package ui

import android.content.Context

/**
 * True on a tablet-sized screen: its smallest width is at least 600 dp.
 */
fun isLargeScreen(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
