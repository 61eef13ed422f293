/*
 * Builds a bottom bar whose content is an inflated CalmevoSnackbarLayout with an icon, a title and
 * a subtitle. The companion finds a parent by walking up from a view, inflates the layout and
 * hands it to the base class as both content and content callback. The setters then reach that
 * layout as the view's first child and return the snackbar for chaining. On API 29 and above, the
 * accessibility manager adjusts the display length. Swipe dismissal is attached on first show when
 * the parent is a CoordinatorLayout.
 */
package app.snackbar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import app.R
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.ContentViewCallback
import com.calmevo.collaboration_suite_phone_ui.snackbar.CalmevoSnackbarLayout
import com.google.android.material.behavior.SwipeDismissBehavior

/**
 * Snackbar showing an icon, a title and a subtitle.
 */
class AppSnackbar private constructor(
    parent: ViewGroup,
    content: View,
    contentViewCallback: ContentViewCallback
    ): BaseTransientBottomBar<AppSnackbar>(parent, content, contentViewCallback) {

    /**
     * Property initializers run before the init block below, so the drawable and the color are
     * ready when it applies them.
     */
    private val background = ContextCompat.getDrawable(context, R.drawable.snackbar_background)
    private val backgroundColor = ContextCompat.getColor(context, R.color.snackbar_background)
    private val accessibilityManager = parent.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

    /**
     * The background is set before tinting because setBackgroundTint does nothing when the view
     * has no background.
     */
    init {
        view.background = background
        setBackgroundTint(backgroundColor)
    }

    /**
     * Returns the AppSnackbar's duration.
     * Starting API 29 a finite duration is replaced by the timeout recommended by the accessibility manager.
     *
     * @return the duration
     */
    override fun getDuration(): Int {
        val originalDuration = super.getDuration()
        // An indefinite snackbar keeps its duration, and only finite values are adjusted.
        if (originalDuration == BaseTransientBottomBar.LENGTH_INDEFINITE) return originalDuration

        // The flags tell the manager that the content has icons and text. It may return a longer
        // value than the one given, for example more than 3000 ms when the user has asked for more
        // time to read.
        val accessibilityAwareDuration = when {
            // Starting API 29 we can fetch the recommended timeout, which takes into account whether non-intrusive
            // accessibility services (e.g. TalkBack) are enabled in the device.
            Build.VERSION.SDK_INT >= 29 -> accessibilityManager.getRecommendedTimeoutMillis(originalDuration, AccessibilityManager.FLAG_CONTENT_ICONS or AccessibilityManager.FLAG_CONTENT_TEXT)
            else -> originalDuration
        }
        return accessibilityAwareDuration
    }

    /**
     * Show AppSnackbar, making it dismissible by swipe once shown
     */
    override fun show() {
        // The callback is registered before super.show() so it is in place for onShown. It removes
        // itself on its first call, so later shows do not stack callbacks.
        addCallback(object : BaseTransientBottomBar.BaseCallback<AppSnackbar>() {
            override fun onShown(transientBottomBar: AppSnackbar?) {
                super.onShown(transientBottomBar)
                removeCallback(this)

                val layoutParams = getView().layoutParams
                // Swipe dismissal is only attached when the snackbar sits in a CoordinatorLayout;
                // otherwise the bar stays without it.
                if (layoutParams !is CoordinatorLayout.LayoutParams) return

                val swipeDismissBehavior = SwipeDismissBehavior<View>()
                swipeDismissBehavior.setSwipeDirection(2)

                layoutParams.behavior = swipeDismissBehavior
            }
        })
        super.show()
    }

    /**
     * Change the default backgroundColor.
     *
     * @return AppSnackbar
     */
    fun setBackgroundTint(@ColorInt color: Int): AppSnackbar {
        if (view.background != null) {
            // mutate() keeps the tint from changing other users of the same drawable, and SRC_IN
            // paints the drawable's shape with the given color.
            var backgroundDrawableCompat = DrawableCompat.wrap(view.background.mutate())
            DrawableCompat.setTintList(backgroundDrawableCompat, ColorStateList.valueOf(color))
            DrawableCompat.setTintMode(backgroundDrawableCompat, PorterDuff.Mode.SRC_IN)
            // wrap may return a new drawable, which then has to be set as the background for the
            // tint to show.
            if (backgroundDrawableCompat != view.background) ViewCompat.setBackground(view, backgroundDrawableCompat)
        }
        return this
    }

    /**
     * Change the default resource icon.
     *
     * @return AppSnackbar
     */
    fun setIconResource(@DrawableRes resId: Int): AppSnackbar {
        // This relies on the inflated CalmevoSnackbarLayout being the first child of the snackbar
        // view. Any other child throws ClassCastException.
        val contentLayout = view.getChildAt(0) as CalmevoSnackbarLayout
        contentLayout.icon?.setImageResource(resId)
        return this
    }

    /**
     * Change the default icon tint color.
     *
     * @return AppSnackbar
     */
    fun setIconTint(@ColorInt rgb: Int): AppSnackbar {
        val contentLayout = view.getChildAt(0) as CalmevoSnackbarLayout
        // This cast fails in the same way as in setIconResource, and a missing icon view is
        // skipped.
        contentLayout.icon?.setColorFilter(rgb)
        return this
    }

    /**
     * Set AppSnackbar's subtitle, hidden when null or blank
     *
     * @return AppSnackbar
     */
    fun setSubtitle(subtitle: CharSequence?): AppSnackbar {
        val contentLayout = view.getChildAt(0) as CalmevoSnackbarLayout
        contentLayout.subTitle?.text = subtitle
        // The text is set even when hidden. Null, empty or whitespace-only text such as "  " hides
        // the view with GONE, so it takes no space.
        contentLayout.subTitle?.visibility = if (subtitle.isNullOrBlank().not()) View.VISIBLE else View.GONE

        return this
    }

    /**
     * Change the default textColor.
     *
     * @return AppSnackbar
     */
    fun setTextColor(@ColorInt color: Int): AppSnackbar {
        val contentLayout = view.getChildAt(0) as CalmevoSnackbarLayout
        // The title and the subtitle share one color.
        contentLayout.title?.setTextColor(color)
        contentLayout.subTitle?.setTextColor(color)
        return this
    }

    /**
     * Set AppSnackbar's title, hidden when null or blank
     *
     * @return AppSnackbar
     */
    fun setTitle(title: CharSequence?): AppSnackbar {
        val contentLayout = view.getChildAt(0) as CalmevoSnackbarLayout
        contentLayout.title?.text = title
        contentLayout.title?.visibility = if (title.isNullOrBlank().not()) View.VISIBLE else View.GONE
        return this
    }

    /**
     * Static creation functions
     */
    companion object {
        private fun create(view: View, title: CharSequence?, subtitle: CharSequence?, duration: Int): AppSnackbar {
            val parent = findSuitableParent(view)
            // The layout is inflated with the parent for its layout params but not attached. The
            // same view then serves as the base class's content and its ContentViewCallback.
            val snackbarLayout = LayoutInflater.from(parent.context).inflate(R.layout.snackbar_layout, parent, false) as CalmevoSnackbarLayout
            val appSnackbar = AppSnackbar(parent, snackbarLayout, snackbarLayout)
            // The title and subtitle go through the setters so that null or blank values hide
            // their views.
            appSnackbar.setDuration(duration)
            appSnackbar.setTitle(title)
            appSnackbar.setSubtitle(subtitle)
            return appSnackbar
        }

        fun make(view: View, duration: Int): AppSnackbar {
            // Both texts are null, so the title and subtitle stay hidden until they are set.
            return create(view, null, null, duration)
        }

        fun makeFromResources(view: View, @StringRes titleResId: Int, @StringRes subtitleResId: Int, duration: Int): AppSnackbar {
            // getText throws if either resource id does not exist.
            return create(view, view.resources.getText(titleResId), view.resources.getText(subtitleResId), duration)
        }

        private fun findSuitableParent(providedView: View?) : ViewGroup {
            var view = providedView
            var fallback : ViewGroup? = null
            // The walk starts at the given view and moves up through its parents. A
            // CoordinatorLayout or the window's content FrameLayout is returned at once. Each
            // other FrameLayout replaces the fallback, so the outermost one is kept: FrameLayout A
            // inside FrameLayout B yields B.
            do {
                if (view is CoordinatorLayout) {
                    return view
                }
                if (view is FrameLayout) {
                    if (view.id == android.R.id.content) {
                        return view
                    } else {
                        fallback = view
                    }
                }

                view = (view?.parent as? View)
            } while (view != null)
            // With no match, including when the start view is null, this throws
            // IllegalArgumentException.
            requireNotNull(fallback) { "No suitable parent found from the given view. Please provide a valid view."}
            return fallback
        }
    }
}
