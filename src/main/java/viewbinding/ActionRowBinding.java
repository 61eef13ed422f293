/*
 * Binds an action row layout that is merged directly into a parent the caller supplies, so that
 * parent serves as the root and no separate root view is made. inflate adds the layout's children
 * to the parent, and bind then looks up the button and the two texts by id beneath that parent. If
 * any of the three is missing, bind throws a NullPointerException naming the first id it could not
 * find.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import resources.ChatLayouts;
import resources.IdRes;
import androidx.viewbinding.ViewBindings;

public final class ActionRowBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButton actionButton;

  @NonNull
  public final MaterialTextView firstText;

  @NonNull
  public final MaterialTextView secondText;

  private ActionRowBinding(@NonNull View rootView, @NonNull MaterialButton actionButton,
      @NonNull MaterialTextView firstText, @NonNull MaterialTextView secondText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.firstText = firstText;
    this.secondText = secondText;
  }

  @NonNull
  public static ActionRowBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets a failed lookup jump past the constructor call while id still holds
    // the id just tried, so the message after the block names that exact view.
    missingId: {
      id = IdRes.rowActionButton;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = IdRes.rowFirstText;
      MaterialTextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = IdRes.rowSecondText;
      MaterialTextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      return new ActionRowBinding(rootView, actionButton, firstText, secondText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static ActionRowBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The parent is required here because the layout's children are added straight into it; a null
    // parent gives nothing to hold them.
    if (parent == null) {
        throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the new children to parent and creates no root of its own,
    // so bind has to search parent itself.
    inflater.inflate(ChatLayouts.action_row, parent);
    return bind(parent);
  }
}
