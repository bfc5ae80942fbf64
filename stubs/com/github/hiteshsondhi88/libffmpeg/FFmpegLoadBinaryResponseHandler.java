// Stand-in for the ffmpeg library's handler type (see FFmpeg in this folder): the callbacks of
// loadBinary, all on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler {
    void onStart();

    void onFailure();

    void onSuccess();

    void onFinish();
}
