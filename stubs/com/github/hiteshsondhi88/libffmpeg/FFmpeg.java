// Stand-in for the ffmpeg library com.github.hiteshsondhi88.libffmpeg, whose served build carries
// only ffmpeg executables for Android devices. It hands each command on to the ffmpeg program on
// the PATH (Debian's package) and reports back on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static final FFmpeg instance = new FFmpeg();

    private boolean running;

    public static FFmpeg getInstance(Context context) {
        return instance;
    }

    /**
     * Reports success when the ffmpeg program runs, failure when it can't.
     */
    public void loadBinary(final FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        new Thread(() -> {
            final boolean runs = run(new String[]{"-version"}, null) == 0;
            onMain(() -> {
                if (runs) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
                handler.onFinish();
            });
        }).start();
    }

    /**
     * Runs ffmpeg with these arguments on a background thread: onStart, each output line as
     * onProgress, then onSuccess or onFailure with the whole output by exit code, then onFinish.
     */
    public synchronized void execute(final String[] cmd, final FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        running = true;
        onMain(handler::onStart);
        new Thread(() -> {
            final StringBuilder output = new StringBuilder();
            final int exitCode = run(cmd, line -> {
                output.append(line).append('\n');
                onMain(() -> handler.onProgress(line));
            });
            synchronized (FFmpeg.this) {
                running = false;
            }
            onMain(() -> {
                if (exitCode == 0) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            });
        }).start();
    }

    private interface LineListener {
        void onLine(String line);
    }

    /** ffmpeg's exit code, or -1 when it can't be started. */
    private static int run(String[] args, LineListener listener) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                if (listener != null) {
                    listener.onLine(line);
                }
            }
            return process.waitFor();
        } catch (Exception e) {
            if (listener != null) {
                listener.onLine(e.toString());
            }
            return -1;
        }
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
