/*
 * Holds typed references to the views of a chat input layout whose root is a LinearLayout. Both
 * inflate overloads inflate the layout unattached, add it to the parent if asked, and pass the
 * root to bind. bind looks up seven ids in a fixed order and builds the binding only if every one
 * is found. Otherwise it throws a NullPointerException naming the first missing id, so a caller
 * gets either a complete binding or none.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.calmevo.collaboration_suite_phone_ui.buttons.CalmevoActionButton;
import com.calmevo.collaboration_suite_phone_ui.whiteboard.CalmevoCancelActionButton;

import resources.ChatLayouts;
import resources.IdRes;
import androidx.viewbinding.ViewBindings;

public final class ChatInputBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CalmevoActionButton actionButton;

  @NonNull
  public final CalmevoCancelActionButton cancelButton;

  @NonNull
  public final LinearLayout contentLayout;

  /**
   * Holds the same object as rootView, because bind passes the cast root for both.
   */
  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final TextInputEditText inputField;

  @NonNull
  public final TextInputLayout inputLayout;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final MaterialTextView titleText;

  /**
   * The parameter order differs from the field order, so bind must pass values in exactly this
   * order. The two LinearLayout parameters are contentLayout and footerLayout; swapping them would
   * still compile but would store the wrong views.
   */
  private ChatInputBinding(@NonNull LinearLayout rootView,
      @NonNull CalmevoActionButton actionButton,
      @NonNull CalmevoCancelActionButton cancelButton, @NonNull NestedScrollView scrollView,
      @NonNull LinearLayout contentLayout, @NonNull MaterialTextView titleText,
      @NonNull TextInputEditText inputField, @NonNull LinearLayout footerLayout,
      @NonNull TextInputLayout inputLayout) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.cancelButton = cancelButton;
    this.scrollView = scrollView;
    this.contentLayout = contentLayout;
    this.titleText = titleText;
    this.inputField = inputField;
    this.footerLayout = footerLayout;
    this.inputLayout = inputLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatInputBinding bind(@NonNull View rootView) {
    // id is set before each lookup so that after a break it names the missing view. For example,
    // if the nested scroll view is absent, the button lookups succeed, id is left at
    // IdRes.nestedScrollView, and the message names that resource.
    int id;
    missingId: {
      id = IdRes.actionButton;
      CalmevoActionButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = IdRes.cancelButton;
      CalmevoCancelActionButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = IdRes.nestedScrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = IdRes.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = IdRes.whiteboardTitleText;
      MaterialTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = IdRes.whiteboardInputField;
      TextInputEditText inputField = ViewBindings.findChildViewById(rootView, id);
      if (inputField == null) {
        break missingId;
      }

      // The root view itself is also exposed as a separate field
      LinearLayout footerLayout = (LinearLayout) rootView;

      id = IdRes.whiteboardInputLayout;
      TextInputLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException here, after all the lookups have passed.
      return new ChatInputBinding((LinearLayout) rootView, actionButton, cancelButton, scrollView,
          contentLayout, titleText, inputField, footerLayout, inputLayout);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static ChatInputBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and leaves the root detached; the caller must add getRoot() to a view
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still lets a non-null parent supply the root's layout
    // parameters. Attaching is done separately below so that the inflated root, not the parent, is
    // what inflate returns and bind receives.
    View root = inflater.inflate(ChatLayouts.chat_input, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
