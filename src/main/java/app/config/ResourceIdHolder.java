package app.config;

/**
 * Holds a resource id.
 */
public final class ResourceIdHolder {

    /**
     * A literal value, so it is not updated when resource ids are regenerated.
     */
    public static final int resourceId = 2131492897;
}
