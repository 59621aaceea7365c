// Stand-in for the WebRTC media engine (stream-webrtc-android), whose native code is built for phones and can't
// load here. Put in place of the library's class for the tests and the start only; the app builds against the real one.
package org.webrtc;

public class MediaSource {
    public void dispose() { }
}
