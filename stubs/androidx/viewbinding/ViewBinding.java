/*
 * Stand-in for AndroidX View Binding's runtime (androidx.databinding:viewbinding), which the
 * registry does not serve. Only the members this project calls are here.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A class generated for a layout: holds its root and its views with ids. */
public interface ViewBinding {
  /** The outermost view of the bound layout. */
  @NonNull
  View getRoot();
}
