/*
 * Drives the Recording screens end to end under Robolectric: preview playback and looping, volume
 * change, cover choice, compression before publishing, and publishing. Before each test, makeVideo
 * builds a real three-second clip with the ffmpeg program. It registers that clip and its
 * volume-changed copy with ShadowMediaPlayer and gives ShadowMediaPlayer's retriever counterpart
 * one coloured frame per second, so a cover can be checked by a single pixel. Callback arguments
 * and EventBus codes collect in published and messages. FFmpeg work runs on real threads and posts
 * back to the main looper, so tests poll with waitFor, which alternates sleeping with idling the
 * looper.
 */
package com.brimenex.farmer_drone.Recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.brimenex.farmer_drone.R;
import com.brimenex.farmer_drone.main.SDLocalTem;
import com.brimenex.farmer_drone.model.SDMssageMode;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs each job of the Recording screens as the app joins them, with Robolectric as the Android
 * host and Debian's ffmpeg behind the ffmpeg library's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingJobsTest {

    /**
     * Opaque red, green and blue, the frames at 0, 1 and 2 s. A frame's index equals its second.
     */
    private static final int[] FRAME_COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File video;
    /**
     * Kept so a test can drive the preview's lifecycle through to destroy.
     */
    private ActivityController<SDVideoPreviewActivity> previewController;
    /**
     * Filled by the VideoCallBack set in makeVideo with cover uri, video uri and topic, in that
     * order, so one publish adds three entries.
     */
    private final List<String> published = new ArrayList<>();
    /**
     * Codes of SDMssageMode events received on EventBus, in arrival order.
     */
    private final List<Integer> messages = new ArrayList<>();

    @Before
    public void makeVideo() throws Exception {
        video = new File(folder.getRoot(), "clip.mp4");
        // A 160x120, 10 fps test pattern with a 440 Hz tone, encoded as mpeg4 and aac. FFmpeg
        // commands in the app need a real file to read, while the shadow player and retriever only
        // use the path as a key.
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=3:size=160x120:rate=10", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=3", "-c:v", "mpeg4", "-c:a", "aac", video.getPath());
        // ShadowMediaPlayer plays only sources with registered info. The volume change's output
        // audio_clip.mp4 is registered too, because the player switches to it.
        register(video.getPath());
        register(new File(folder.getRoot(), "audio_clip.mp4").getPath());
        for (int i = 0; i < FRAME_COLORS.length; i++) {
            // Frames are keyed in microseconds: 0, 1000000 and 2000000.
            ShadowMediaMetadataRetriever.addFrame(video.getPath(), i * 1000000L, frame(FRAME_COLORS[i]));
        }
        // getImageListFromVideo then asks for 0, 1000, 2000 and 3000 ms, and the strip is expected
        // to hold three frames.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3500"); // no frame at 3 s
        SDLocalTem.getInstance().setVideoCallBack((coverUri, videoUri, topic) ->
                published.addAll(Arrays.asList(coverUri, videoUri, topic)));
        // The default EventBus is process-wide, so this instance must unregister in @After, or an
        // earlier test's instance would still receive events.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onMessage(SDMssageMode message) {
        messages.add(message.code);
    }

    @Test
    public void previewPlaysLoopsAndSavesFirstFrameAsCover() throws Exception {
        SDVideoPreviewActivity preview = startPreview();
        // Reads the preview's private player field by reflection.
        MediaPlayer player = ReflectionHelpers.getField(preview, "player");
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(video.getPath()), shadowOf(player).getDataSource());
        // Idling 4 s of looper time passes the registered 3000 ms, so completion fires, and the
        // player is playing again only if the preview restarts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue("loops after completion", player.isPlaying());
        assertEquals(FRAME_COLORS[0], coverPixel(preview));

        // Closed while a volume change runs: the player is released, and the change's end leaves it.
        preview.findViewById(R.id.volume_layout).performClick();
        // Sure starts the asynchronous volume change, and back then finishes the preview while the
        // change is still running.
        preview.findViewById(R.id.sure_layout).performClick();
        preview.findViewById(R.id.back_layout).performClick();
        assertTrue(preview.isFinishing());
        // Pause, stop and destroy finish the lifecycle, after which the player must be in its END
        // state.
        previewController.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // After the FFmpeg run has written the aac, the sleep and idle deliver its main-thread
        // callbacks to the destroyed preview. An exception from them would surface here.
        waitFor(() -> new File(folder.getRoot(), "audio_clip.aac").exists());
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void volumePanelPausesAndSureHalvesTheAudioIntoANewFile() throws Exception {
        SDVideoPreviewActivity preview = startPreview();
        MediaPlayer player = ReflectionHelpers.getField(preview, "player");
        View panel = preview.findViewById(R.id.change_volue_content_layout);
        // The volume tap shows the panel and pauses playback, and a tap on the background hides
        // the panel and resumes.
        preview.findViewById(R.id.volume_layout).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(player.isPlaying());
        preview.findViewById(R.id.bg_control_layout).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(player.isPlaying());

        preview.findViewById(R.id.volume_layout).performClick();
        // No slider is moved, so the −6 dB check below relies on the panel starting at 50.
        preview.findViewById(R.id.sure_layout).performClick();
        File louder = new File(folder.getRoot(), "audio_clip.mp4");
        // Success switches the player's source to audio_clip.mp4, so the test polls until the data
        // source matches.
        waitFor(() -> DataSource.toDataSource(louder.getPath()).equals(shadowOf(player).getDataSource()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // The aac is the first output of the same command. In the mp4, 20·log10(0.5) ≈ −6.02 dB
        // must land within 0.5 of −6.
        assertTrue(new File(folder.getRoot(), "audio_clip.aac").length() > 0);
        // 50 of 100 is half the amplitude: about 6 dB less.
        assertEquals(-6.0, meanVolume(louder) - meanVolume(video), 0.5);
    }

    @Test
    public void coverTapSelectsOneFrameSureSavesItCancelKeepsTheOld() throws Exception {
        SDVideoPreviewActivity preview = startPreview();
        SDVideoDefineActivity cancelled = openDefine(preview);
        // Selecting frame 1 (green) and then cancelling must leave the cover red.
        tapFrame(cancelled, 1);
        cancelled.findViewById(R.id.video_cancel_button).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(FRAME_COLORS[0], coverPixel(preview));

        SDVideoDefineActivity define = openDefine(preview);
        // Tapping position 2 must show the border only on that item and put blue in the large
        // preview.
        tapFrame(define, 2);
        RecyclerView strip = define.findViewById(R.id.line_avator_recyclerview);
        for (int i = 0; i < 3; i++) {
            View border = strip.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.selected_border_line);
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, border.getVisibility());
        }
        assertEquals(FRAME_COLORS[2], shownPixel(define.findViewById(R.id.previewImageView)));
        define.findViewById(R.id.video_sure_button).performClick();
        assertTrue(define.isFinishing());
        // Sure writes the selected blue frame into the cover file.
        assertEquals(FRAME_COLORS[2], coverPixel(preview));

        // A video that gives no frames leaves nothing selected: sure keeps the cover.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        // With a duration of 0, the per-second loop makes no requests, so the strip stays empty.
        preview.findViewById(R.id.change_define_image_layout).performClick();
        SDVideoDefineActivity empty = Robolectric.buildActivity(SDVideoDefineActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        empty.findViewById(R.id.video_sure_button).performClick();
        assertTrue(empty.isFinishing());
        assertEquals(FRAME_COLORS[2], coverPixel(preview));
    }

    @Test
    public void nextCompressesAndOpensPublishWithSmallVideo() throws Exception {
        SDVideoPreviewActivity preview = startPreview();
        preview.findViewById(R.id.next_layout).performClick();
        // A loading dialog shows while the compression runs, and it must be dismissed once publish
        // opens.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent publish = waitForPublish(preview);
        // The compressed copy goes into the external files directory as small_video.mp4.
        File small = new File(preview.getExternalFilesDir(null), "small_video.mp4");
        assertEquals(small.getPath(), publish.getStringExtra(SDVideoPreviewActivity.extraVideo));
        assertTrue(small.length() > 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nextPublishesTheOriginalWhenFfmpegIsBusyOrFails() throws Exception {
        SDVideoPreviewActivity busy = startPreview();
        // Another command, such as a long volume change, keeps ffmpeg busy for 2 s.
        boolean[] done = {false};
        // -re reads input at its own rate, so two seconds of silence takes about two real seconds.
        // This keeps the shared FFmpeg instance busy when next is tapped.
        FFmpeg.getInstance(busy).execute(new String[]{"-re", "-f", "lavfi", "-i", "anullsrc", "-t", "2", "-f", "null", "-"},
                new FFmpegExecuteResponseHandler() {
                    public void onSuccess(String message) {}
                    public void onProgress(String message) {}
                    public void onFailure(String message) {}
                    public void onStart() {}
                    public void onFinish() { done[0] = true; }
                });
        busy.findViewById(R.id.next_layout).performClick();
        // With FFmpeg busy, publish opens with the original path.
        assertEquals(video.getPath(), waitForPublish(busy).getStringExtra(SDVideoPreviewActivity.extraVideo));
        // done is still false, so publish did not wait for the busy command.
        assertFalse(done[0]);
        // The FFmpeg instance is a single shared object, so the busy command must end before the
        // next compression can run.
        waitFor(() -> done[0]);

        // Text in place of the video makes ffmpeg exit non-zero, and the failure path must also
        // publish the original.
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write("not a video".getBytes());
        }
        SDVideoPreviewActivity preview = startPreview();
        preview.findViewById(R.id.next_layout).performClick();
        Intent publish = waitForPublish(preview);
        assertEquals(video.getPath(), publish.getStringExtra(SDVideoPreviewActivity.extraVideo));
    }

    @Test
    public void publishSendsCoverVideoAndTopicAndStoresTheVideo() throws Exception {
        SDPublishVideoActivity publish = startPublish(0xFF123456);
        assertEquals(0xFF123456, shownPixel(publish.findViewById(R.id.define_publish_image)));
        ((EditText) publish.findViewById(R.id.input_text_view)).setText("农田");
        // Switching storage on gives exactly one media store insert on publish.
        publish.findViewById(R.id.publish_switch).performClick();
        publish.findViewById(R.id.publish_button).performClick();

        File cover = new File(publish.getFilesDir(), "define_preview_image.png");
        // The uris come from Uri.fromFile: the cover PNG, then the video, then the topic.
        assertEquals(Arrays.asList(Uri.fromFile(cover).toString(), Uri.fromFile(video).toString(), "农田"), published);
        // The publish posts exactly one SDMssageMode, with code 11.
        assertEquals(Arrays.asList(11), messages);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(publish.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals(video.getPath(), values.getAsString(MediaStore.Video.Media.DATA));
        assertEquals("video/mp4", values.getAsString(MediaStore.Video.Media.MIME_TYPE));
        // RGB_565 keeps 5, 6 and 5 bits of red, green and blue.
        assertEquals(0xFF103552, BitmapFactory.decodeFile(cover.getPath()).getPixel(0, 0));
        assertTrue(publish.isFinishing());
    }

    @Test
    public void publishNeedsATopicAndStoresOnlyWithTheSwitchOn() throws Exception {
        SDPublishVideoActivity publish = startPublish(0xFF123456);
        // With no topic, only the toast appears: nothing is published or posted, and the activity
        // stays open.
        publish.findViewById(R.id.publish_button).performClick();
        assertEquals("请填写话题", ShadowToast.getTextOfLatestToast());
        assertTrue(published.isEmpty() && messages.isEmpty() && !publish.isFinishing());

        ((EditText) publish.findViewById(R.id.input_text_view)).setText("农田");
        publish.findViewById(R.id.publish_button).performClick();
        assertEquals(3, published.size());
        // With the switch left off, the publish goes through but nothing is inserted.
        assertTrue(shadowOf(publish.getContentResolver()).getInsertStatements().isEmpty());
    }

    private SDVideoPreviewActivity startPreview() {
        // setup runs create through resume with the video path as the extra.
        previewController = Robolectric.buildActivity(SDVideoPreviewActivity.class,
                new Intent().putExtra(SDVideoPreviewActivity.extraVideo, video.getPath())).setup();
        SDVideoPreviewActivity preview = previewController.get();
        // Calls in the wrong state put the player in its error state, as on a device.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(preview, "player"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Robolectric makes no surface; a device would call this once the window shows.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) preview.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs work posted during setup and surface creation, so playback has started by the time
        // the preview is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return preview;
    }

    private SDVideoDefineActivity openDefine(SDVideoPreviewActivity preview) throws Exception {
        preview.findViewById(R.id.change_define_image_layout).performClick();
        Intent intent = shadowOf(preview).getNextStartedActivity();
        // Builds the define screen from the intent the cover tap started, and its large preview
        // must first show the red cover.
        SDVideoDefineActivity define = Robolectric.buildActivity(SDVideoDefineActivity.class, intent).setup().get();
        assertEquals(FRAME_COLORS[0], shownPixel(define.findViewById(R.id.previewImageView)));
        RecyclerView strip = define.findViewById(R.id.line_avator_recyclerview);
        // The strip fills asynchronously, so the helper waits until all three frames are bound.
        waitFor(() -> strip.getChildCount() == 3);
        return define;
    }

    private void tapFrame(SDVideoDefineActivity define, int position) {
        RecyclerView strip = define.findViewById(R.id.line_avator_recyclerview);
        strip.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.previewImageView).performClick();
        // Runs what the tap posted, such as the border and preview updates, before the test checks
        // them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private SDPublishVideoActivity startPublish(int coverColor) throws Exception {
        // Writes the cover where the activities' getFilesDir points, under the name the publish
        // screen reads.
        File cover = new File(RuntimeEnvironment.getApplication().getFilesDir(), "define_preview_image.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            frame(coverColor).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Robolectric.buildActivity(SDPublishVideoActivity.class,
                new Intent().putExtra(SDVideoPreviewActivity.extraVideo, video.getPath())).setup().get();
    }

    private Intent waitForPublish(SDVideoPreviewActivity preview) throws Exception {
        // The preview finishes as it opens publish, and the intent it started must name
        // SDPublishVideoActivity.
        waitFor(preview::isFinishing);
        Intent intent = shadowOf(preview).getNextStartedActivity();
        assertEquals(SDPublishVideoActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void register(String path) {
        // A duration of 3000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private static Bitmap frame(int color) {
        // 8x8 is enough, since only pixel (0, 0) is compared.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.setHasAlpha(false); // as a video frame
        return bitmap;
    }

    private static int coverPixel(Activity activity) {
        // decodeFile gives null when no cover was saved, so a missing cover fails with an
        // exception rather than a wrong colour.
        return BitmapFactory.decodeFile(new File(activity.getFilesDir(), "define_preview_image.png").getPath()).getPixel(0, 0);
    }

    private static int shownPixel(ImageView view) {
        // The view must hold a BitmapDrawable, or the cast throws.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 600 rounds of 50 ms sleep, about 30 s, and each round also advances the main
        // looper by 20 ms so callbacks posted from FFmpeg threads run.
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checking once more makes a timeout fail as an assertion.
        assertTrue(done.call());
    }

    private static double meanVolume(File file) throws Exception {
        // volumedetect prints a line of the form mean_volume: X dB. -map 0:a measures only the
        // audio, and -f null - discards the decoded output.
        Matcher m = Pattern.compile("mean_volume: (\\S+) dB").matcher(
                ffmpeg("-i", file.getPath(), "-map", "0:a", "-af", "volumedetect", "-f", "null", "-"));
        assertTrue(m.find());
        return Double.parseDouble(m.group(1));
    }

    private static String ffmpeg(String... args) throws Exception {
        // -y overwrites outputs, and -nostdin keeps ffmpeg from reading the test's stdin.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin"));
        command.addAll(Arrays.asList(args));
        // ffmpeg logs to stderr, so merging it into stdout lets volumedetect's line be parsed.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Reading all output before waitFor keeps a full pipe from stalling the process.
        for (String line; (line = reader.readLine()) != null; ) {
            output.append(line).append('\n');
        }
        // A non-zero exit fails the test with ffmpeg's whole output as the message.
        assertEquals(output.toString(), 0, process.waitFor());
        return output.toString();
    }
}
