// Stand-in for the media engine's (com.blink, native) peer connection. No media flows: it writes and reads the SDP
// text, reports the streams the other side announces and a local host candidate, and answers statistics with zero
// counters.
package com.blink;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One connection to another member (or to the relay). Observers are called back synchronously on the caller's thread.
 */
public class BlinkConnection {

    /** Connectivity of the connection. */
    public enum IceConnectionState {
        NEW, CONNECTED, DISCONNECTED, FAILED
    }

    /** Progress of candidate gathering. */
    public enum IceGatheringState {
        COMPLETE
    }

    /** Where the offer/answer exchange stands. */
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER
    }

    /** Whether TCP candidates are gathered. */
    public enum TcpCandidatePolicy {
        ENABLED
    }

    /** How media sections share a transport. */
    public enum BundlePolicy {
        MAXBUNDLE
    }

    /** Whether RTCP shares the RTP port. */
    public enum RtcpMuxPolicy {
        REQUIRE
    }

    /** Whether gathering goes on after the first round. */
    public enum ContinualGatheringPolicy {
        GATHER_CONTINUALLY
    }

    /** The DTLS certificate's key type. */
    public enum KeyType {
        ECDSA
    }

    /** The maker's extra payload encryption. */
    public enum ExternalEncryptType {
        ExternalEncryptNone, ExternalEncryptFileXor
    }

    /** A STUN or TURN server. */
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + " [" + username + "]";
        }
    }

    /** The settings a connection is made with. */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;
        public String encryptFilePath;
        public ExternalEncryptType externalEncryptType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** Told what happens on the connection. */
    public interface Observer {

        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final String CRLF = "\r\n";
    /** {@code a=ssrc:<n> msid:<stream label> <track id>} */
    private static final Pattern SSRC_MSID = Pattern.compile("^a=ssrc:\\d+ msid:(\\S+) (\\S+)");
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);

    private final Observer observer;
    private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private final int port = NEXT_PORT.getAndIncrement();
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private int sdpVersion;
    private boolean disposed;

    BlinkConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (disposed || localStreams.contains(stream)) {
            return false;
        }
        return localStreams.add(stream);
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public synchronized boolean containsStream(MediaStream stream) {
        return localStreams.contains(stream);
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** Describes audio (Opus) and video (VP8, H264) with a stream line per track of every added stream. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp;
        synchronized (this) {
            sdp = disposed ? null : describeLocalMedia();
        }
        if (sdp == null) {
            sdpObserver.onCreateFailure("The connection is closed.");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        }
    }

    /** Like {@link #createOffer}, once a remote description is set. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp = null;
        String error = null;
        synchronized (this) {
            if (disposed) {
                error = "The connection is closed.";
            } else if (remoteDescription == null) {
                error = "No remote offer to answer.";
            } else {
                sdp = describeLocalMedia();
            }
        }
        if (error != null) {
            sdpObserver.onCreateFailure(error);
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        }
    }

    /** Keeps the description, then reports a local host candidate. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        boolean closed;
        synchronized (this) {
            closed = disposed;
            if (!closed) {
                localDescription = sdp;
            }
        }
        if (closed) {
            sdpObserver.onSetFailure("The connection is closed.");
            return;
        }
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("audio", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        reportConnectedOnce();
    }

    /** Keeps the description and reports the streams it announces that are new, and those that are gone. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        List<MediaStream> added = new ArrayList<>();
        List<MediaStream> removed = new ArrayList<>();
        boolean closed;
        synchronized (this) {
            closed = disposed;
            if (!closed) {
                remoteDescription = sdp;
                compareStreams(streamsIn(sdp.description), added, removed);
            }
        }
        if (closed) {
            sdpObserver.onSetFailure("The connection is closed.");
            return;
        }
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        for (MediaStream stream : removed) {
            observer.onRemoveStream(stream);
        }
        for (MediaStream stream : added) {
            observer.onAddStream(stream);
        }
        sdpObserver.onSetSuccess();
        reportConnectedOnce();
    }

    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (disposed) {
            return false;
        }
        return remoteCandidates.add(candidate);
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        if (disposed) {
            return false;
        }
        for (IceCandidate removed : candidates) {
            remoteCandidates.removeIf(candidate -> candidate.sdp.equals(removed.sdp));
        }
        return true;
    }

    /**
     * Reports an {@code ssrc} entry per local and remote track (or only the given track) with zero counters, as no
     * media flows, and the candidate pair, active once connected.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        List<StatsReport> reports = new ArrayList<>();
        synchronized (this) {
            if (disposed) {
                return false;
            }
            for (MediaStream stream : localStreams) {
                addTrackReports(reports, stream, track, "bytesSent", "packetsSent");
            }
            for (MediaStream stream : remoteStreams.values()) {
                addTrackReports(reports, stream, track, "bytesReceived", "packetsReceived");
            }
            reports.add(new StatsReport("googCandidatePair", new StatsReport.Value[] {
                new StatsReport.Value("googActiveConnection", String.valueOf(iceState == IceConnectionState.CONNECTED)),
                new StatsReport.Value("googLocalAddress", "127.0.0.1:" + port),
                new StatsReport.Value("googRtt", "0")}));
        }
        statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        return true;
    }

    public synchronized void dispose() {
        disposed = true;
        localStreams.clear();
        remoteStreams.clear();
        remoteCandidates.clear();
        localDescription = null;
        remoteDescription = null;
    }

    /** Moves the announced streams into {@code remoteStreams}: new labels to {@code added}, gone ones to {@code removed}. */
    private void compareStreams(Map<String, MediaStream> announced, List<MediaStream> added,
            List<MediaStream> removed) {
        for (MediaStream stream : remoteStreams.values()) {
            if (!announced.containsKey(stream.label())) {
                removed.add(stream);
            }
        }
        for (MediaStream stream : removed) {
            remoteStreams.remove(stream.label());
        }
        for (MediaStream stream : announced.values()) {
            if (!remoteStreams.containsKey(stream.label())) {
                remoteStreams.put(stream.label(), stream);
                added.add(stream);
            }
        }
    }

    /** Once both descriptions are set the (loopback) connection counts as up; told once. */
    private void reportConnectedOnce() {
        synchronized (this) {
            if (localDescription == null || remoteDescription == null || iceState == IceConnectionState.CONNECTED) {
                return;
            }
            iceState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private String describeLocalMedia() {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0").append(CRLF);
        sdp.append("o=- ").append(sessionId).append(' ').append(++sdpVersion).append(" IN IP4 127.0.0.1").append(CRLF);
        sdp.append("s=-").append(CRLF);
        sdp.append("t=0 0").append(CRLF);
        sdp.append("a=group:BUNDLE audio video").append(CRLF);
        describeMedia(sdp, "audio", "111", "a=rtpmap:111 opus/48000/2");
        describeMedia(sdp, "video", "96 100", "a=rtpmap:96 VP8/90000", "a=rtpmap:100 H264/90000");
        return sdp.toString();
    }

    private void describeMedia(StringBuilder sdp, String kind, String payloadTypes, String... rtpmaps) {
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payloadTypes).append(CRLF);
        sdp.append("c=IN IP4 0.0.0.0").append(CRLF);
        sdp.append("a=mid:").append(kind).append(CRLF);
        sdp.append("a=sendrecv").append(CRLF);
        sdp.append("a=rtcp-mux").append(CRLF);
        for (String rtpmap : rtpmaps) {
            sdp.append(rtpmap).append(CRLF);
        }
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = "audio".equals(kind) ? stream.audioTracks : stream.videoTracks;
            for (MediaStreamTrack track : tracks) {
                sdp.append("a=ssrc:").append(ssrcOf(track)).append(" msid:").append(stream.label()).append(' ')
                        .append(track.id()).append(CRLF);
            }
        }
    }

    /** The streams an SDP text announces; a track is audio or video by the m= section its line is in. */
    private static Map<String, MediaStream> streamsIn(String sdp) {
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        String kind = "";
        for (String line : sdp.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                int end = line.indexOf(' ');
                kind = end > 2 ? line.substring(2, end) : line.substring(2);
                continue;
            }
            Matcher matcher = SSRC_MSID.matcher(line);
            if (!matcher.find() || !("audio".equals(kind) || "video".equals(kind))) {
                continue;
            }
            MediaStream stream = streams.computeIfAbsent(matcher.group(1), MediaStream::new);
            String trackId = matcher.group(2);
            if ("audio".equals(kind)) {
                if (stream.audioTracks.stream().noneMatch(track -> track.id().equals(trackId))) {
                    stream.addTrack(new AudioTrack(trackId));
                }
            } else if (stream.videoTracks.stream().noneMatch(track -> track.id().equals(trackId))) {
                stream.addTrack(new VideoTrack(trackId));
            }
        }
        return streams;
    }

    private static void addTrackReports(List<StatsReport> reports, MediaStream stream, MediaStreamTrack only,
            String bytesName, String packetsName) {
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        for (MediaStreamTrack track : tracks) {
            if (only != null && !only.id().equals(track.id())) {
                continue;
            }
            reports.add(new StatsReport("ssrc", new StatsReport.Value[] {
                new StatsReport.Value("ssrc", String.valueOf(ssrcOf(track))),
                new StatsReport.Value("googTrackId", track.id()),
                new StatsReport.Value("mediaType", track.kind()),
                new StatsReport.Value(bytesName, "0"),
                new StatsReport.Value(packetsName, "0"),
                new StatsReport.Value("packetsLost", "0")}));
        }
    }

    /** A track keeps the same SSRC in every description. */
    private static long ssrcOf(MediaStreamTrack track) {
        return track.id().hashCode() & 0x7fffffffL;
    }
}
