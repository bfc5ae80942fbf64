// Stand-in for the ffmpeg library's exception (see FFmpeg in this folder), declared by loadBinary.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
