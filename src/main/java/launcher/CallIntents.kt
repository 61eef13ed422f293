package launcher

import android.content.Intent
import app.user.contacts.UserDetails
import call.CallIntentBuilder

/** The call screen's intent of [builder], carrying the participants' [usersDetails] when known. */
fun createCallIntent(builder: CallIntentBuilder.Builder, usersDetails: Iterable<UserDetails>?): Intent =
    builder.intent.apply { usersDetails?.let { putExtra("USERS_DETAILS", it.toList().toTypedArray()) } }
