// Stand-in for the WebRTC media engine (stream-webrtc-android), whose native code is built for phones and can't
// load here. Put in place of the library's class for the tests and the start only; the app builds against the real one.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) { }

    @Override public VideoEncoder createEncoder(VideoCodecInfo info) { return null; }

    @Override public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[0]; }
}
