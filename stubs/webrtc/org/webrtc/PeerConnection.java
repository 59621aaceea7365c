// Stand-in for the WebRTC media engine (stream-webrtc-android), whose native code is built for phones and can't
// load here. Put in place of the library's class for the tests and the start only; the app builds against the real one.
// The SDP is text made from the call, an ICE candidate follows the local description, and the connection reports
// CONNECTED once both descriptions are set. No media flows.
package org.webrtc;

import java.util.Collections;
import java.util.List;

/**
 * Every callback runs on the caller's thread before the method returns, unlike the library, which
 * calls observers from its own threads; sessions number connections from 1 across the process, and
 * dispose only stops a later CONNECTED report.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { }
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

        public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        /**
         * The server list is dropped, unlike the library's constructor, which keeps it in the
         * iceServers field.
         */
        public RTCConfiguration(List<?> iceServers) { }
    }

    private static int sessions = 0;
    private final Observer observer;
    private final int session = ++sessions;
    private int tracks = 0;
    private SessionDescription local;
    private SessionDescription remote;
    private boolean disposed;

    PeerConnection(Observer observer) { this.observer = observer; }

    private SessionDescription describe(SessionDescription.Type type) {
        String sdp = "v=0\r\no=- " + session + " 2 IN IP4 127.0.0.1\r\ns=walkie stand-in " + type.canonicalForm() + "\r\nt=0 0\r\n"
            + "a=tracks:" + tracks + "\r\n";
        return new SessionDescription(type, sdp);
    }

    public void createOffer(SdpObserver callback, MediaConstraints constraints) { callback.onCreateSuccess(describe(SessionDescription.Type.OFFER)); }

    public void createAnswer(SdpObserver callback, MediaConstraints constraints) {
        if (remote == null) callback.onCreateFailure("no remote offer");
        else callback.onCreateSuccess(describe(SessionDescription.Type.ANSWER));
    }

    public void setLocalDescription(SdpObserver callback, SessionDescription sdp) {
        local = sdp;
        callback.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + session + " 1 udp 2122260223 127.0.0.1 " + (40000 + session) + " typ host"));
        connectWhenBothSet();
    }

    public void setRemoteDescription(SdpObserver callback, SessionDescription sdp) {
        remote = sdp;
        callback.onSetSuccess();
        connectWhenBothSet();
    }

    private void connectWhenBothSet() {
        if (local != null && remote != null && !disposed) observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    public boolean addIceCandidate(IceCandidate candidate) { return remote != null; }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        tracks++;
        // Returns null where the library gives an RtpSender for the track; only the track count in
        // later SDP changes.
        return null;
    }

    public void dispose() { disposed = true; }
}
