package app.config;

/**
 * Holds a view id resource.
 */
public final class MinimizeViewId {

    /**
     * Follows the generated view id, so it stays valid when resource ids change.
     */
    public static final int resourceId = R.id.privator_activity_call_minimize;
}
