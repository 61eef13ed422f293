package app.input.model

import android.os.Parcelable

/**
 * The option part of a tool configuration: how the tool behaves. Parcelable, so a configuration
 * can travel in an Intent to the call and chat screens.
 */
interface CallOutput : Parcelable
