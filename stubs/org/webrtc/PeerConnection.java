/*
 * Stand-in for WebRTC's Java API (org.webrtc), whose native media engine cannot run on this JVM.
 * Only the members this project calls are here. No media flows: nothing is captured from hardware,
 * encoded, sent or received; session descriptions and candidates are plain text.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A peer connection of the stand-in. createOffer/createAnswer write SDP text for the local streams
 * (PLAN_B: one msid per stream) and the receive constraints; setRemoteDescription reads the remote
 * streams from the text and reports each new one with onAddStream (and gone ones with
 * onRemoveStream). Once both descriptions are set, local candidates are reported, and the first
 * remote candidate moves ICE through CHECKING to CONNECTED. Callbacks run on one signalling thread.
 */
public class PeerConnection {
  public enum IceConnectionState {
    NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
  }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public interface Observer {
    void onIceConnectionChange(IceConnectionState newState);

    void onIceCandidate(IceCandidate candidate);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    default void onTrack(RtpTransceiver transceiver) {}
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String uri) {
      return new Builder(Collections.singletonList(uri));
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }

    @Override
    public String toString() {
      return urls + " [" + username + ":" + password + "]";
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  private static final String[] KINDS = {"audio", "video"};

  private final ExecutorService signalling = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "stand-in-signalling");
    t.setDaemon(true);
    return t;
  });
  private final Observer observer;
  private final RTCConfiguration configuration;
  private final String sessionId = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()));
  private final List<MediaStream> localStreams = new ArrayList<>();
  private final List<RtpSender> senders = new ArrayList<>();
  private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private IceConnectionState iceState = IceConnectionState.NEW;
  private String iceUfrag = newUfrag();
  private int version;
  private boolean candidatesSent;
  private boolean closed;

  PeerConnection(RTCConfiguration configuration, Observer observer) {
    this.configuration = configuration;
    this.observer = observer;
  }

  private static String newUfrag() {
    return UUID.randomUUID().toString().substring(0, 8);
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    signalling.execute(() -> {
      if (closed) {
        sdpObserver.onCreateFailure("PeerConnection is closed.");
        return;
      }
      boolean[] receive = {
        "true".equalsIgnoreCase(constraints.findMandatory("OfferToReceiveAudio")),
        "true".equalsIgnoreCase(constraints.findMandatory("OfferToReceiveVideo"))
      };
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeSdp(receive, null)));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    signalling.execute(() -> {
      if (closed) {
        sdpObserver.onCreateFailure("PeerConnection is closed.");
        return;
      }
      if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
        sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
        return;
      }
      boolean[] offered = {hasSection(remoteDescription.description, "audio"), hasSection(remoteDescription.description, "video")};
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, writeSdp(offered, offered)));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    signalling.execute(() -> {
      if (closed) {
        sdpObserver.onSetFailure("PeerConnection is closed.");
        return;
      }
      // Only the "v=0" prefix is checked here. WebRTC parses the whole description and also checks
      // that its type fits the signalling state.
      if (description == null || description.description == null || !description.description.startsWith("v=0")) {
        sdpObserver.onSetFailure("Failed to parse SessionDescription.");
        return;
      }
      localDescription = description;
      sdpObserver.onSetSuccess();
      afterDescriptions();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    signalling.execute(() -> {
      if (closed) {
        sdpObserver.onSetFailure("PeerConnection is closed.");
        return;
      }
      if (description == null || description.description == null || !description.description.startsWith("v=0")) {
        sdpObserver.onSetFailure("Failed to parse SessionDescription.");
        return;
      }
      remoteDescription = description;
      updateRemoteStreams(description.description);
      sdpObserver.onSetSuccess();
      afterDescriptions();
    });
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    signalling.execute(() -> {
      // A candidate that arrives with no remote description, or after close, is silently dropped
      // here while the method still returns true; WebRTC reports such an add as failed.
      if (closed || remoteDescription == null) return;
      remoteCandidates.add(candidate);
      afterDescriptions();
    });
    return true;
  }

  /**
   * The configuration's sdpSemantics is not consulted, so streams are added under UNIFIED_PLAN as
   * well, where WebRTC refuses addStream.
   */
  public boolean addStream(MediaStream stream) {
    if (stream == null) throw new NullPointerException("stream");
    synchronized (senders) {
      if (localStreams.contains(stream)) return false;
      localStreams.add(stream);
      for (AudioTrack track : stream.audioTracks) senders.add(new RtpSender(track));
      for (VideoTrack track : stream.videoTracks) senders.add(new RtpSender(track));
    }
    return true;
  }

  public List<RtpSender> getSenders() {
    synchronized (senders) {
      return new ArrayList<>(senders);
    }
  }

  /** The stand-in moves no media, so the reports are empty. */
  public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
    signalling.execute(() -> statsObserver.onComplete(new StatsReport[0]));
    return true;
  }

  /** The next offer carries new ICE credentials; connectivity is checked again. */
  public void restartIce() {
    signalling.execute(() -> {
      if (closed) return;
      iceUfrag = newUfrag();
      candidatesSent = false;
      remoteCandidates.clear();
      // ICE goes to CHECKING at once here; in WebRTC, restartIce alone does not change the
      // connection state until a new negotiation runs.
      setIceState(IceConnectionState.CHECKING);
    });
  }

  public void close() {
    signalling.execute(() -> {
      if (closed) return;
      closed = true;
      setIceState(IceConnectionState.CLOSED);
    });
    // After this the executor takes no more tasks, so a later createOffer, setRemoteDescription or
    // addIceCandidate throws RejectedExecutionException from execute instead of reporting failure
    // to its observer as WebRTC does.
    signalling.shutdown();
  }

  private void setIceState(IceConnectionState state) {
    if (iceState == state) return;
    iceState = state;
    Logging.log(Logging.Severity.LS_INFO, "PeerConnection", "ICE connection state: " + state);
    observer.onIceConnectionChange(state);
  }

  private void afterDescriptions() {
    // Local candidates wait here until both descriptions are set, and they are one fixed loopback
    // host candidate per m= line; WebRTC starts gathering real candidates as soon as the local
    // description is set.
    if (localDescription == null || remoteDescription == null) return;
    if (!candidatesSent) {
      candidatesSent = true;
      if (iceState == IceConnectionState.NEW) setIceState(IceConnectionState.CHECKING);
      String[] lines = localDescription.description.split("\r\n");
      int index = -1;
      for (String line : lines) {
        if (line.startsWith("m=")) {
          index++;
          String mid = line.substring(2, line.indexOf(' '));
          observer.onIceCandidate(new IceCandidate(mid, index,
              "candidate:1 1 udp 2122260223 127.0.0.1 " + (9 + index) + " typ host ufrag " + iceUfrag));
        }
      }
    }
    // Any remote candidate is enough for CONNECTED here; no connectivity checks run, unlike
    // WebRTC, which connects only after a candidate pair succeeds.
    if (!remoteCandidates.isEmpty()) setIceState(IceConnectionState.CONNECTED);
  }

  /** An SDP for the local streams; receive[i] asks to receive audio/video; answer mirrors an offer. */
  private String writeSdp(boolean[] receive, boolean[] answerTo) {
    StringBuilder sdp = new StringBuilder();
    sdp.append("v=0\r\n")
        .append("o=- ").append(sessionId).append(' ').append(++version).append(" IN IP4 127.0.0.1\r\n")
        .append("s=-\r\n")
        .append("t=0 0\r\n");
    List<MediaStream> streams;
    synchronized (senders) {
      streams = new ArrayList<>(localStreams);
    }
    StringBuilder wms = new StringBuilder("a=msid-semantic: WMS");
    for (MediaStream stream : streams) wms.append(' ').append(stream.getId());
    sdp.append(wms).append("\r\n");
    int ssrc = 1000;
    for (int k = 0; k < KINDS.length; k++) {
      String kind = KINDS[k];
      List<String> tracks = new ArrayList<>();
      for (MediaStream stream : streams) {
        List<? extends MediaStreamTrack> list = k == 0 ? stream.audioTracks : stream.videoTracks;
        for (MediaStreamTrack track : list) tracks.add(stream.getId() + " " + track.id());
      }
      boolean send = !tracks.isEmpty();
      boolean recv = receive[k];
      if (answerTo != null ? !answerTo[k] : !send && !recv) continue;
      String direction = send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive";
      sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ")
          .append(k == 0 ? "103 111 0\r\n" : "96 98\r\n")
          .append("c=IN IP4 0.0.0.0\r\n")
          .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
          .append("a=mid:").append(kind).append("\r\n")
          .append("a=").append(direction).append("\r\n");
      if (k == 0) {
        sdp.append("a=rtpmap:103 ISAC/16000\r\n")
            .append("a=rtpmap:111 opus/48000/2\r\n")
            .append("a=rtpmap:0 PCMU/8000\r\n");
      } else {
        sdp.append("a=rtpmap:96 VP8/90000\r\n")
            .append("a=rtpmap:98 VP9/90000\r\n");
      }
      for (String track : tracks) {
        sdp.append("a=ssrc:").append(ssrc++).append(" msid:").append(track).append("\r\n");
      }
    }
    return sdp.toString();
  }

  private static boolean hasSection(String sdp, String kind) {
    return sdp.contains("\r\nm=" + kind + " ");
  }

  /** Reads "a=ssrc:N msid:stream track" lines of sending sections. */
  private void updateRemoteStreams(String sdp) {
    Map<String, MediaStream> seen = new LinkedHashMap<>();
    String kind = null;
    boolean sending = false;
    for (String line : sdp.split("\r\n")) {
      if (line.startsWith("m=")) {
        kind = line.substring(2, line.indexOf(' '));
        sending = false;
      } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")) {
        sending = true;
      } else if (sending && kind != null && line.startsWith("a=ssrc:") && line.contains(" msid:")) {
        String[] ids = line.substring(line.indexOf(" msid:") + 6).split(" ");
        if (ids.length < 2) continue;
        MediaStream stream = seen.get(ids[0]);
        if (stream == null) {
          stream = remoteStreams.containsKey(ids[0]) ? remoteStreams.get(ids[0]) : new MediaStream(ids[0]);
          seen.put(ids[0], stream);
        }
        if (kind.equals("audio") && findTrack(stream.audioTracks, ids[1]) == null) stream.addTrack(new AudioTrack(ids[1]));
        if (kind.equals("video") && findTrack(stream.videoTracks, ids[1]) == null) stream.addTrack(new VideoTrack(ids[1]));
      }
    }
    for (Map.Entry<String, MediaStream> old : new ArrayList<>(remoteStreams.entrySet())) {
      if (!seen.containsKey(old.getKey())) {
        remoteStreams.remove(old.getKey());
        observer.onRemoveStream(old.getValue());
      }
    }
    for (Map.Entry<String, MediaStream> entry : seen.entrySet()) {
      if (!remoteStreams.containsKey(entry.getKey())) {
        remoteStreams.put(entry.getKey(), entry.getValue());
        observer.onAddStream(entry.getValue());
      }
    }
  }

  private static <T extends MediaStreamTrack> T findTrack(List<T> tracks, String id) {
    for (T track : tracks) if (track.id().equals(id)) return track;
    return null;
  }
}
