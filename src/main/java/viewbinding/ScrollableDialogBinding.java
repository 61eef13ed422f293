/*
 * Binds a dialog laid out in a ConstraintLayout: two buttons in a container, a title, a circular
 * progress indicator, and a message inside a scroll view. inflate builds the layout detached, adds
 * it to the parent only on request, and passes the root to bind. bind looks up seven ids in order
 * and returns a binding only if all are found; otherwise it throws a NullPointerException naming
 * the first missing id.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import resources.ChatLayouts;
import resources.IdRes;
import androidx.viewbinding.ViewBindings;

public final class ScrollableDialogBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton firstButton;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final MaterialButton secondButton;

  @NonNull
  public final MaterialTextView titleText;

  @NonNull
  public final CircularProgressIndicator progressIndicator;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final MaterialTextView messageText;

  /**
   * Both buttons are MaterialButton and both texts are MaterialTextView, so bind must keep this
   * exact order; swapping either pair would compile but would bind the wrong view.
   */
  private ScrollableDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton firstButton, @NonNull LinearLayout container,
      @NonNull MaterialButton secondButton, @NonNull MaterialTextView titleText,
      @NonNull CircularProgressIndicator progressIndicator, @NonNull ScrollView scrollView,
      @NonNull MaterialTextView messageText) {
    this.rootView = rootView;
    this.firstButton = firstButton;
    this.container = container;
    this.secondButton = secondButton;
    this.titleText = titleText;
    this.progressIndicator = progressIndicator;
    this.scrollView = scrollView;
    this.messageText = messageText;
  }

  @NonNull
  public static ScrollableDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The first button is found under IdRes.actionButton, the same id ChatInputBinding uses for
      // its action button.
      id = IdRes.actionButton;
      MaterialButton firstButton = ViewBindings.findChildViewById(rootView, id);
      if (firstButton == null) {
        break missingId;
      }

      // The container is looked up under IdRes.buttonContainer.
      id = IdRes.buttonContainer;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = IdRes.secondButton;
      MaterialButton secondButton = ViewBindings.findChildViewById(rootView, id);
      if (secondButton == null) {
        break missingId;
      }

      id = IdRes.titleText;
      MaterialTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = IdRes.progressIndicator;
      CircularProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = IdRes.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // messageText is found under IdRes.secondText, the id that other bindings here use for a
      // second text view.
      id = IdRes.secondText;
      MaterialTextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; any other type throws
      // ClassCastException after the lookups.
      return new ScrollableDialogBinding((ConstraintLayout) rootView, firstButton, container,
          secondButton, titleText, progressIndicator, scrollView, messageText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static ScrollableDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; the root is attached below so that bind
    // receives the root and not the parent.
    View root = inflater.inflate(ChatLayouts.scrollable_dialog, parent, false);
    // attachToParent set to true needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
