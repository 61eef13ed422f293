/*
 * Binds the ten child views of a file transfer item laid out in a ConstraintLayout: an action
 * button, a frame container, five texts, file-type and transfer-type icons, and a linear progress
 * indicator. The caller inflates the layout and passes its root to bind, and getRoot returns that
 * same root. bind looks the views up in the order the constructor takes them. It returns a binding
 * only when all ten are present and otherwise throws a NullPointerException naming the first
 * missing id.
 */
package viewbinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;
import com.calmevo.collaboration_suite_phone_ui.filesharing.buttons.CalmevoFileTransferActionButton;
import com.calmevo.collaboration_suite_phone_ui.filesharing.imageviews.CalmevoFileTypeImageView;
import com.calmevo.collaboration_suite_phone_ui.filesharing.imageviews.CalmevoTransferTypeImageView;

import resources.IdRes;
import androidx.viewbinding.ViewBindings;

public final class FileTransferItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CalmevoFileTransferActionButton actionButton;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final MaterialTextView firstText;

  @NonNull
  public final CalmevoFileTypeImageView fileTypeIcon;

  @NonNull
  public final MaterialTextView fourthText;

  @NonNull
  public final MaterialTextView fifthText;

  @NonNull
  public final LinearProgressIndicator progressIndicator;

  @NonNull
  public final MaterialTextView secondText;

  @NonNull
  public final MaterialTextView thirdText;

  @NonNull
  public final CalmevoTransferTypeImageView transferTypeIcon;

  /**
   * The parameter order differs from the field order. firstText, secondText and thirdText come
   * before the icons and the progress indicator, and fourthText and fifthText come last. All five
   * are MaterialTextView, so passing them in the wrong order would compile but would bind the
   * wrong texts.
   */
  private FileTransferItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull CalmevoFileTransferActionButton actionButton, @NonNull FrameLayout container,
      @NonNull MaterialTextView firstText, @NonNull MaterialTextView secondText,
      @NonNull MaterialTextView thirdText, @NonNull CalmevoFileTypeImageView fileTypeIcon,
      @NonNull CalmevoTransferTypeImageView transferTypeIcon,
      @NonNull LinearProgressIndicator progressIndicator, @NonNull MaterialTextView fourthText,
      @NonNull MaterialTextView fifthText) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.container = container;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.fileTypeIcon = fileTypeIcon;
    this.transferTypeIcon = transferTypeIcon;
    this.progressIndicator = progressIndicator;
    this.fourthText = fourthText;
    this.fifthText = fifthText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FileTransferItemBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of the block with id still set to the id just tried. For example,
    // if only fileFourthText is missing, the first eight lookups succeed and the message names
    // IdRes.fileFourthText.
    missingId: {
      id = IdRes.fileActionButton;
      CalmevoFileTransferActionButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = IdRes.fileContainer;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = IdRes.fileFirstText;
      MaterialTextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = IdRes.fileSecondText;
      MaterialTextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = IdRes.fileThirdText;
      MaterialTextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = IdRes.fileTypeIcon;
      CalmevoFileTypeImageView fileTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (fileTypeIcon == null) {
        break missingId;
      }

      id = IdRes.transferTypeIcon;
      CalmevoTransferTypeImageView transferTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (transferTypeIcon == null) {
        break missingId;
      }

      id = IdRes.progressIndicator;
      LinearProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = IdRes.fileFourthText;
      MaterialTextView fourthText = ViewBindings.findChildViewById(rootView, id);
      if (fourthText == null) {
        break missingId;
      }

      id = IdRes.fileFifthText;
      MaterialTextView fifthText = ViewBindings.findChildViewById(rootView, id);
      if (fifthText == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout; any other root type throws
      // ClassCastException here, after all ten lookups have passed.
      return new FileTransferItemBinding((ConstraintLayout) rootView, actionButton, container,
          firstText, secondText, thirdText, fileTypeIcon, transferTypeIcon, progressIndicator,
          fourthText, fifthText);
    }
    // The numeric id is turned into its resource name so the exception identifies which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
