// Stand-in for the ffmpeg library's handler type (see FFmpeg in this folder): the callbacks of one
// command, all on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler {
    void onSuccess(String message);

    void onProgress(String message);

    void onFailure(String message);

    void onStart();

    void onFinish();
}
