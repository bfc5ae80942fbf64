/*
 * Pulls frames from a video file with MediaMetadataRetriever and rewrites the video's audio at
 * another volume through FFmpeg. Each retriever is released in a finally block, so it is freed
 * whether decoding returns or throws. The volume change returns at once, and its result arrives
 * later through MediaCallback, only on success.
 */
package com.brimenex.farmer_drone.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads frames from the recorded video and writes copies of it with another volume.
 */
public class SDMediaManager {

    public interface MediaCallback {
        void callBack(String path);
    }

    public static Bitmap getFirstBitmapFromVideo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(0);
        } finally {
            release(retriever);
        }
    }

    /**
     * One frame for each second of the video, leaving out those the retriever can't give.
     */
    public static List<Bitmap> getImageListFromVideo(String path) {
        List<Bitmap> bitmaps = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The duration comes as milliseconds in text. A missing value makes parseLong throw,
            // and the exception propagates after finally releases the retriever.
            long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // With 3500 ms this asks for 0, 1000, 2000 and 3000 ms. With 0 it asks for nothing and
            // returns an empty list.
            for (long ms = 0; ms < duration; ms += 1000) {
                // getFrameAtTime takes microseconds.
                Bitmap bitmap = retriever.getFrameAtTime(ms * 1000);
                if (bitmap != null) {
                    bitmaps.add(bitmap);
                }
            }
        } finally {
            release(retriever);
        }
        return bitmaps;
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes audio_NAME.aac and audio_NAME.mp4 beside the video, with its audio at progress/100 of
     * the volume, and calls back on the main thread with the mp4's path.
     */
    public static void changeVideoVolum(Context context, String path, int progress, final MediaCallback callback) {
        // For /x/clip.mp4, getFileName gives clip. with its dot, so name is /x/audio_clip. and the
        // outputs are /x/audio_clip.aac and /x/audio_clip.mp4. A file without a dot gives
        // /x/audio_ followed by aac or mp4.
        String name = FileUtil.getFilePathWithoutFileName(path) + "/audio_" + FileUtil.getFileName(path);
        // Float division: progress 50 gives volume=0.5, and 100 gives 1.0, the unchanged volume.
        String volume = "volume=" + progress / 100f;
        final String mp4Path = name + "mp4";
        // -y overwrites earlier outputs. Each output takes the options listed before it, so the
        // aac gets only filtered audio (-vn), and the mp4 copies the video stream without
        // re-encoding beside the filtered audio.
        String[] cmd = {"-y", "-i", path, "-vn", "-af", volume, name + "aac", "-af", volume, "-c:v", "copy", mp4Path};
        try {
            FFmpeg.getInstance(context).execute(cmd, new FFmpegExecuteResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    callback.callBack(mp4Path);
                }

                @Override
                public void onProgress(String message) {
                }

                @Override
                public void onFailure(String message) {
                    // A failure is only logged, and the callback is not called.
                    Log.e("sander", "volume change failed: " + message);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // A command already running means the change is skipped, also without a callback.
            e.printStackTrace();
        }
    }
}
