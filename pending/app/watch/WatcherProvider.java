/*
 * Gives one shared WatcherProvider, which offers a repository and accepts observers of added
 * channels.
 */
package app.watch;

import app.watch.impl.DefaultWatcherProvider;

public abstract class WatcherProvider {

    // Holds the lazily created default instance.
    private static class Holder {
        /**
         * Holder-class idiom: the DefaultWatcherProvider is built once, on the first getInstance
         * call, under the JVM's thread-safe class initialization.
         */
        static final WatcherProvider instance = new DefaultWatcherProvider();
    }

    public static WatcherProvider getInstance() {
        return Holder.instance;
    }

    public abstract Repository getRepository();

    public abstract void addObserver(OnChannelAddedObserver observer);
}
