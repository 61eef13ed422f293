package app.input.model

import android.os.Parcelable

/**
 * The capability part of a tool configuration: what the tool offers. Parcelable, so a
 * configuration can travel in an Intent to the call and chat screens.
 */
interface CallInput : Parcelable
