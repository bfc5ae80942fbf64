package com.brimenex.farmer_drone.main;

/**
 * Holds what the screens' caller hands over before it starts SDVideoPreviewActivity.
 */
public class SDLocalTem {

    /**
     * Receives the published video: the cover's uri, the video's uri and the topic.
     */
    public interface VideoCallBack {
        void invoke(String coverUri, String videoUri, String topic);
    }

    private static final SDLocalTem instance = new SDLocalTem();

    private VideoCallBack videoCallBack;

    public static SDLocalTem getInstance() {
        return instance;
    }

    public VideoCallBack getVideoCallBack() {
        return videoCallBack;
    }

    public void setVideoCallBack(VideoCallBack videoCallBack) {
        this.videoCallBack = videoCallBack;
    }
}
