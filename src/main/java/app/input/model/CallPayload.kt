package app.input.model

import android.os.Parcelable

/**
 * A tool configuration: a capability set paired with an option set. The member names match the
 * serial names ("capabilitySet", "optionSet") of the configurations that implement it.
 *
 * @property capabilitySet what the tool offers
 * @property optionSet how the tool behaves
 */
interface CallPayload<I : CallInput, O : CallOutput> : Parcelable {
    val capabilitySet: I
    val optionSet: O
}
