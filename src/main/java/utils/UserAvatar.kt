package utils

import android.widget.ImageView
import app.user.contacts.UserDetails

/** Shows [user]'s picture (resource or local image) in [imageView]; a remote url is left to the view's placeholder. */
fun bindUserAvatar(imageView: ImageView, user: UserDetails) {
    user.imageResId?.let { return imageView.setImageResource(it) }
    user.imageUri?.let { imageView.setImageURI(it) }
}
