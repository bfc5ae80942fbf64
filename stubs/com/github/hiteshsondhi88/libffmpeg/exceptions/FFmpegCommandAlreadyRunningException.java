// Stand-in for the ffmpeg library's exception (see FFmpeg in this folder): thrown by execute while
// an earlier command still runs.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
