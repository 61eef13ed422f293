/*
 * Supplies one instance of a ChannelListener subtype F through get().
 */
package app.mapping;

import licode.ChannelListener;

public interface Provider<F extends ChannelListener> {
    F get();
}
