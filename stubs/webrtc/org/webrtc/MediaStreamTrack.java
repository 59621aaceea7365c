// Stand-in for the WebRTC media engine (stream-webrtc-android), whose native code is built for phones and can't
// load here. Put in place of the library's class for the tests and the start only; the app builds against the real one.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }

    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }

    public void dispose() { }
}
