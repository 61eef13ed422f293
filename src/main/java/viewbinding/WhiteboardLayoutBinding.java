/*
 * Binds a whiteboard screen laid out in a CoordinatorLayout: a toolbar, a linear progress
 * indicator, a loading-error view, an upload-progress layout, and a ViewStub for content that is
 * inflated later. inflate builds the layout detached, adds it to the parent only on request, and
 * passes the root to bind. bind looks up five ids in order and returns a binding only if all are
 * found; otherwise it throws a NullPointerException naming the first missing id.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.calmevo.collaboration_suite_phone_ui.whiteboard.layout.CalmevoWhiteboardLoadingError;
import com.calmevo.collaboration_suite_phone_ui.whiteboard.layout.CalmevoWhiteboardUploadProgressLayout;

import resources.ChatLayouts;
import resources.IdRes;
import androidx.viewbinding.ViewBindings;

public final class WhiteboardLayoutBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CalmevoWhiteboardLoadingError loadingError;

  @NonNull
  public final LinearProgressIndicator progressIndicator;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final CalmevoWhiteboardUploadProgressLayout uploadProgressLayout;

  /**
   * Holds the ViewStub as it was found at bind time. A ViewStub replaces itself in the hierarchy
   * when inflated, so this field keeps referring to the stub, not to the view that replaces it.
   */
  @NonNull
  public final ViewStub stub;

  private WhiteboardLayoutBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CalmevoWhiteboardLoadingError loadingError,
      @NonNull LinearProgressIndicator progressIndicator, @NonNull MaterialToolbar toolbar,
      @NonNull CalmevoWhiteboardUploadProgressLayout uploadProgressLayout,
      @NonNull ViewStub stub) {
    this.rootView = rootView;
    this.loadingError = loadingError;
    this.progressIndicator = progressIndicator;
    this.toolbar = toolbar;
    this.uploadProgressLayout = uploadProgressLayout;
    this.stub = stub;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WhiteboardLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of the block with id unchanged. For example, if the toolbar is
    // absent, two lookups succeed and the message names IdRes.toolbar.
    missingId: {
      id = IdRes.loadingError;
      CalmevoWhiteboardLoadingError loadingError = ViewBindings.findChildViewById(rootView, id);
      if (loadingError == null) {
        break missingId;
      }

      id = IdRes.progressIndicator;
      LinearProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = IdRes.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = IdRes.uploadProgressLayout;
      CalmevoWhiteboardUploadProgressLayout uploadProgressLayout = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressLayout == null) {
        break missingId;
      }

      // The stub is only found while it is still in the hierarchy. Calling bind on a root whose
      // stub has already been inflated would break out here.
      id = IdRes.stub;
      ViewStub stub = ViewBindings.findChildViewById(rootView, id);
      if (stub == null) {
        break missingId;
      }

      // The cast requires the root to be a CoordinatorLayout; any other type throws
      // ClassCastException.
      return new WhiteboardLayoutBinding((CoordinatorLayout) rootView, loadingError,
          progressIndicator, toolbar, uploadProgressLayout, stub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static WhiteboardLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; the root is attached below so that bind
    // receives the root and not the parent.
    View root = inflater.inflate(ChatLayouts.whiteboard_layout, parent, false);
    // attachToParent set to true needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
