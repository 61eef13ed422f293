/*
 * Binds a loading view made of a button, a circular progress indicator and three texts, whose
 * layout is merged directly into a parent the caller supplies. inflate adds the layout's children
 * to that parent, and bind then looks up all five views beneath it, so the parent acts as the
 * root. If any view is missing, bind throws a NullPointerException naming the first id it could
 * not find, and no binding is returned.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import resources.ChatLayouts;
import resources.IdRes;
import androidx.viewbinding.ViewBindings;

public final class LoadingProgressBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButton actionButton;

  @NonNull
  public final CircularProgressIndicator progressIndicator;

  @NonNull
  public final MaterialTextView firstText;

  @NonNull
  public final MaterialTextView secondText;

  @NonNull
  public final MaterialTextView thirdText;

  /**
   * The three MaterialTextView parameters must be passed as first, second and third text; mixing
   * them up would compile but would bind the wrong views.
   */
  private LoadingProgressBinding(@NonNull View rootView, @NonNull MaterialButton actionButton,
      @NonNull CircularProgressIndicator progressIndicator, @NonNull MaterialTextView firstText,
      @NonNull MaterialTextView secondText, @NonNull MaterialTextView thirdText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.progressIndicator = progressIndicator;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
  }

  @NonNull
  public static LoadingProgressBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of the block with id unchanged. For example, if only
    // loadingSecondText is absent, three lookups succeed and the message names
    // IdRes.loadingSecondText.
    missingId: {
      id = IdRes.loadingActionButton;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = IdRes.loadingProgressIndicator;
      CircularProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = IdRes.loadingFirstText;
      MaterialTextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = IdRes.loadingSecondText;
      MaterialTextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = IdRes.loadingThirdText;
      MaterialTextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      return new LoadingProgressBinding(rootView, actionButton, progressIndicator, firstText,
          secondText, thirdText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static LoadingProgressBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is required because the layout's children are added straight into it; without one
    // there is nothing to hold them.
    if (parent == null) {
        throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the children to parent and creates no root of its own, so
    // bind has to search parent itself.
    inflater.inflate(ChatLayouts.loading_progress, parent);
    return bind(parent);
  }
}
