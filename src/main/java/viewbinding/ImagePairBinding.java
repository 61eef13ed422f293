/*
 * Binds two shapeable images inside a FrameLayout root. inflate builds the layout detached, adds
 * it to the parent only when asked, and hands the root to bind. bind returns a binding only if
 * both images are found and otherwise throws a NullPointerException naming the missing id.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.imageview.ShapeableImageView;

import resources.ChatLayouts;
import resources.IdRes;
import androidx.viewbinding.ViewBindings;

public final class ImagePairBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ShapeableImageView firstImage;

  @NonNull
  public final ShapeableImageView secondImage;

  private ImagePairBinding(@NonNull FrameLayout rootView,
      @NonNull ShapeableImageView firstImage, @NonNull ShapeableImageView secondImage) {
    this.rootView = rootView;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
  }

  @NonNull
  public static ImagePairBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it naming the image that was not found.
    missingId: {
      id = IdRes.firstImage;
      ShapeableImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = IdRes.secondImage;
      ShapeableImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout; any other type throws ClassCastException.
      return new ImagePairBinding((FrameLayout) rootView, firstImage, secondImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static ImagePairBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; the root is attached below so that bind
    // receives the root and not the parent.
    View root = inflater.inflate(ChatLayouts.image_pair, parent, false);
    // attachToParent set to true needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
