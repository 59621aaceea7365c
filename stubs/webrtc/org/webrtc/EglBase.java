// Stand-in for the WebRTC media engine (stream-webrtc-android), whose native code is built for phones and can't
// load here. Put in place of the library's class for the tests and the start only; the app builds against the real one.
package org.webrtc;

public interface EglBase {
    interface Context {
        long getNativeEglContext();
    }

    static EglBase create() {
        return new EglBase() {
            private final Context context = () -> 0L;

            @Override public Context getEglBaseContext() { return context; }

            @Override public void release() { }
        };
    }

    Context getEglBaseContext();

    void release();
}
