/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

/** WebRTC's log severities; messages go to the injectable logger set at initialization. */
public class Logging {
  public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

  private static Loggable loggable;
  private static Severity minSeverity = Severity.LS_NONE;

  static synchronized void injectLoggable(Loggable injected, Severity severity) {
    loggable = injected;
    minSeverity = severity == null ? Severity.LS_NONE : severity;
  }

  static void log(Severity severity, String tag, String message) {
    Loggable target;
    Severity min;
    synchronized (Logging.class) {
      target = loggable;
      min = minSeverity;
    }
    if (target == null || min == Severity.LS_NONE || severity.ordinal() < min.ordinal()) return;
    target.onLogMessage(message, severity, tag);
  }
}
