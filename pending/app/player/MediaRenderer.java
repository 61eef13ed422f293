/*
 * Declares the operations of a renderer that is configured with formats, a format holder and
 * sources, is advanced by buffer processing or sample offers, and reports position, readiness and
 * stats.
 */
package app.player;

import app.player.format.FormatHolder;
import app.player.source.Source;
import app.player.stats.Stats;

public interface MediaRenderer {

    Stats getStats();

    void configure(Format[] formats, FormatHolder formatHolder, Source[] sources);

    long getPosition();

    void pause();

    boolean processBuffer(long positionUs, float playbackSpeed, boolean isLooping, long outputStreamStartPositionUs);

    boolean offerSample(long timeStamp, long outputStreamStartPositionUs, float playbackSpeed);

    void stop();

    boolean isReady();

    void close();

}
