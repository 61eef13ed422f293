/*
 * Binds the views of a feedback form laid out in a ConstraintLayout: two buttons, a text field and
 * its enclosing layout, a rating bar, and two texts. bind is the only factory here. The caller
 * inflates the layout and passes its root in, and bind runs seven lookups in order, building the
 * binding only after each one succeeds. A missing view stops the search and raises a
 * NullPointerException that names the first missing resource id.
 */
package viewbinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.calmevo.collaboration_suite_phone_ui.feedback.ScaleRatingBar;

import resources.IdRes;
import androidx.viewbinding.ViewBindings;

public final class FeedbackRatingBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton submitButton;

  @NonNull
  public final TextInputEditText inputField;

  @NonNull
  public final TextInputLayout inputLayout;

  @NonNull
  public final ScaleRatingBar ratingBar;

  @NonNull
  public final MaterialTextView firstText;

  @NonNull
  public final MaterialTextView secondText;

  @NonNull
  public final MaterialButton secondaryButton;

  /**
   * bind must pass the two MaterialButtons and the two MaterialTextViews in exactly this order.
   * Swapping either pair would still compile but would bind the wrong view.
   */
  private FeedbackRatingBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton submitButton, @NonNull TextInputEditText inputField,
      @NonNull TextInputLayout inputLayout, @NonNull ScaleRatingBar ratingBar,
      @NonNull MaterialTextView firstText, @NonNull MaterialTextView secondText,
      @NonNull MaterialButton secondaryButton) {
    this.rootView = rootView;
    this.submitButton = submitButton;
    this.inputField = inputField;
    this.inputLayout = inputLayout;
    this.ratingBar = ratingBar;
    this.firstText = firstText;
    this.secondText = secondText;
    this.secondaryButton = secondaryButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedbackRatingBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, and a null result breaks out of this block with id unchanged. For
    // example, if only the rating bar is missing, the first three lookups succeed, the fourth
    // breaks, and the message names IdRes.ratingBar.
    missingId: {
      id = IdRes.submitButton;
      MaterialButton submitButton = ViewBindings.findChildViewById(rootView, id);
      if (submitButton == null) {
        break missingId;
      }

      id = IdRes.inputField;
      TextInputEditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      id = IdRes.inputLayout;
      TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      id = IdRes.ratingBar;
      ScaleRatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      id = IdRes.firstText;
      MaterialTextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = IdRes.secondText;
      MaterialTextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = IdRes.secondaryButton;
      MaterialButton secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; any other root type throws
      // ClassCastException after the lookups.
      return new FeedbackRatingBinding((ConstraintLayout) rootView, submitButton, inputField,
          inputLayout, ratingBar, firstText, secondText, secondaryButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
