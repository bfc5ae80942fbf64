/*
 * Plays the finished recording in a loop on a SurfaceView and offers back, volume, cover and next
 * actions; next compresses the video and opens the publish screen. On setup it also saves the
 * video's first frame as define_preview_image.png, the cover file that SDVideoDefineActivity may
 * overwrite and SDPublishVideoActivity reads. Playback runs on one MediaPlayer:
 * setVideo_path_string sets its source, surfaceCreated prepares it asynchronously, and onPrepared
 * and onCompletion start it. The volume flow swaps in an adjusted file and prepares the player
 * again. The screen is registered on the default EventBus for SDMssageMode messages from init
 * until onDestroy.
 */
package com.brimenex.farmer_drone.Recording;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.brimenex.farmer_drone.R;
import com.brimenex.farmer_drone.main.FileUtil;
import com.brimenex.farmer_drone.main.ImageSaveUtil;
import com.brimenex.farmer_drone.main.SDBaseActivity;
import com.brimenex.farmer_drone.main.SDMediaManager;
import com.brimenex.farmer_drone.model.SDMssageMode;
import com.brimenex.farmer_drone.utils.VideoUtil;
import com.brimenex.farmer_drone.view.NormalProgressDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//
//   录制好的 video 播放 page ，可以自定义图标，改变音量
//

public class SDVideoPreviewActivity extends SDBaseActivity implements SurfaceHolder.Callback
        , MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
        , View.OnClickListener {

    public static final String TAG = "sander_preview";
    //初始化 surface view
    private SurfaceView surface_view;
    private SurfaceHolder holder;
    /**
     * One player for the screen's whole life: created in configData, reset for each new source and
     * released in onDestroy.
     */
    private MediaPlayer player;

    private int mOriginalWidth,mOriginalHeight;

    /**
     * Intent extra key under which all three recording screens pass the video file path.
     */
    public static final String extraVideo = "videoPath";
    private String video_path_string;

    //返回 的 layout
    private RelativeLayout back_layout;
    //保存并下一步
    private RelativeLayout next_layout;
    //调节 录音声音
    private LinearLayout change_volume_layout;
    //调节 自定义 图标
    private LinearLayout change_define_image_layout;
    //确定 某一项改变
    private RelativeLayout sure_layout;

    //控制播放音量的 layout
    private LinearLayout showVolumeContentLayout;

    //调节音量的 seek
    private SeekBar seekBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sdvideo_preview);
        configView();
        configData();
        //接受 消息
        EventBus.getDefault().register(this);
    }

    private void configView(){
        surface_view = findViewById(R.id.surface_view);
        back_layout = findViewById(R.id.back_layout);
        next_layout = findViewById(R.id.next_layout);
        change_volume_layout = findViewById(R.id.volume_layout);
        change_define_image_layout = findViewById(R.id.change_define_image_layout);
        sure_layout = findViewById(R.id.sure_layout);
        showVolumeContentLayout = findViewById(R.id.change_volue_content_layout);
        // The volume panel starts hidden. change_volume_action shows it, and on_sure_action or a
        // background tap hides it again.
        showVolumeContentLayout.setVisibility(View.GONE);
        seekBar = findViewById(R.id.seekBar);
        // The slider starts at 50, and on_sure_action passes that value to
        // SDMediaManager.changeVideoVolum if the user leaves it unchanged.
        seekBar.setProgress(50);//默认是 一半的录音效果

        back_layout.setOnClickListener(this);
        next_layout.setOnClickListener(this);
        change_volume_layout.setOnClickListener(this);
        change_define_image_layout.setOnClickListener(this);
        sure_layout.setOnClickListener(this);

        findViewById(R.id.bg_control_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the background while the volume panel is open closes the panel and
                // resumes the playback that change_volume_action paused.
                if (showVolumeContentLayout.getVisibility() != View.GONE){
                    showVolumeContentLayout.setVisibility(View.GONE);
                    player.start();
                }
            }
        });

        //加载 ffmpeg binary
        try {
            // Loads the FFmpeg binary that compressVideo runs later. Every callback here is empty,
            // so nothing reacts to the load result, and an unsupported device only prints a stack
            // trace.
            FFmpeg.getInstance(this).loadBinary(new FFmpegLoadBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }

    }

    private void configData() {

        checkPermission();

        video_path_string = getIntent().getStringExtra(extraVideo);
        Log.d(TAG, "展示 --> " + video_path_string);
        // Playback waits for the surface: surfaceCreated sets it as the player's display and only
        // then calls prepareAsync.
        holder = surface_view.getHolder();
        holder.addCallback(this);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        setVideo_path_string(video_path_string);

        //生成一张 缩略图 preview image 保存
        Bitmap firstBitmap =SDMediaManager.getFirstBitmapFromVideo(video_path_string);
        // The default cover is written on every setup. It is what the publish screen shows unless
        // the cover picker confirms another frame.
        ImageSaveUtil.saveCameraBitmap(SDVideoPreviewActivity.this,firstBitmap,"define_preview_image.png");
    }


    public void setVideo_path_string(String video_path_string) {
        this.video_path_string = video_path_string;
        try {
            if (player !=null){
                // reset puts a used player back in the idle state, the only state in which
                // setDataSource is accepted; a fresh player is already idle. An IOException is
                // only printed and leaves the player without a source.
                player.reset();
            }
            player.setDataSource(this.video_path_string);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Paired with the register call in init. The player is released here, after onStop
        // stopped it.
        super.onDestroy();
        //销毁 消息
        EventBus.getDefault().unregister(this);
        player.release();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping leaves the player needing preparation again; surfaceCreated calls prepareAsync
        // each time a new surface is created.
        player.stop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.setDisplay(holder);
        // prepareAsync returns at once; onPrepared fires when the player is ready and starts
        // playback.
        player.prepareAsync();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Restarting on completion makes playback loop.
        player.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mOriginalWidth = mp.getVideoWidth();
        mOriginalHeight = mp.getVideoHeight();
        player.start();
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks from the five layouts registered in configView.
        switch (v.getId()) {
            case R.id.back_layout:
                finish();
                break;
            case R.id.volume_layout:
                change_volume_action();
                break;
            case R.id.change_define_image_layout:
                change_define_image_action();
                break;
            case R.id.sure_layout:
                on_sure_action();
                break;
            case R.id.next_layout:
                on_next_action();
                break;
        }
    }

    private void on_next_action() {
        String video_name = FileUtil.getFileName(video_path_string);
        // Both derived paths sit beside the video and are built from its file name. Any existing
        // file at either path is deleted before compression starts.
        String temp_aac_path =  FileUtil.getFilePathWithoutFileName(video_path_string) + "/" + "audio_"+video_name +"aac";
        String temp_mp4_path = FileUtil.getFilePathWithoutFileName(video_path_string) + "/" + "audio_"+video_name +"mp4";
        File file_aac = new File(temp_aac_path);
        File file_mp4 = new File(temp_mp4_path);
        if (file_aac.exists()){
            file_aac.delete();
        }
        if (file_mp4.exists()){
            file_mp4.delete();
        }
        //压缩
        compressVideo(video_path_string);
    }

    private void compressVideo(final String srcPath){
        // The loading dialog stays up until the compression result, success or error, reaches the
        // main thread.
        NormalProgressDialog.showLoading(this,getResources().getString(R.string.in_process),false);
        VideoUtil.getTrimmedVideoDir(this,"small_video");
        File compress_video_path = FileUtil.getAbsoluteFilePath(this,"small_video"+".mp4");
        // Any earlier output at small_video.mp4 is removed, so this run writes a new file at that
        // path.
        if (compress_video_path.exists()){
            compress_video_path.delete();
        }
        final String outFileName = compress_video_path.getAbsolutePath();

        //用 ffmpeg 压缩 视频
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {

                // FFmpeg arguments: read srcPath, target a bitrate of 1000k, and write to
                // outFileName.
                String[] cmd = new String[]{"-i",srcPath,"-b","1000k",outFileName};

                try {
                    // Results arrive through this handler: onSuccess emits the output path and
                    // onFailure emits an error, as does a command that is already running.
                    FFmpeg.getInstance(SDVideoPreviewActivity.this).execute(cmd,new FFmpegExecuteResponseHandler(){

                        @Override
                        public void onSuccess(String message) {
                            // No onComplete follows, so the observer's work happens entirely in
                            // onNext or onError.
                            emitter.onNext(outFileName);
                            Log.d("sander","压缩成功 >> "+outFileName);
                        }

                        @Override
                        public void onProgress(String message) {
                            Log.d("sander","压缩过程 >> "+message);
                        }

                        @Override
                        public void onFailure(String message) {
                            emitter.onError(null);
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                } catch (FFmpegCommandAlreadyRunningException e) {
                    e.printStackTrace();
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String value) {
                        //压缩成功
                        Log.e(SDVideoPreviewActivity.TAG,"compressVideo---onSuccess");
                        NormalProgressDialog.stopLoading();
                        Intent intent = new Intent(SDVideoPreviewActivity.this,SDPublishVideoActivity.class);
                        // On success the publish screen receives the compressed file path, and
                        // this screen then finishes.
                        intent.putExtra(extraVideo,value);
                        startActivityForResult(intent,11);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(SDVideoPreviewActivity.TAG,"compressVideo---onError:" + e.toString());
                        NormalProgressDialog.stopLoading();
                        Intent intent = new Intent(SDVideoPreviewActivity.this,SDPublishVideoActivity.class);
                        // On any error the publish screen still opens, with the uncompressed
                        // source path instead.
                        intent.putExtra(extraVideo,srcPath);
                        startActivityForResult(intent,11);
                        finish();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    private void change_volume_action() {
        // Opening the panel pauses playback. A background tap restarts it, and confirming a volume
        // restarts it through a new prepare.
        showVolumeContentLayout.setVisibility(View.VISIBLE);
        player.pause();
    }

    private void change_define_image_action() {
        Intent intent = new Intent(this, SDVideoDefineActivity.class);
        intent.putExtra(extraVideo, video_path_string);
        // The cover picker gets the same path under extraVideo, and playback is paused while it is
        // open.
        startActivityForResult(intent, 32);
        player.pause();
    }

    private void on_sure_action() {
        showVolumeContentLayout.setVisibility(View.GONE);

        // The slider value is passed unchanged to changeVideoVolum.
        int seekProgress = seekBar.getProgress();

        Log.d(TAG,"sure seek progress = "+seekProgress);

        //调整 音量 后 重新播放
        SDMediaManager.changeVideoVolum(SDVideoPreviewActivity.this, video_path_string, seekProgress, new SDMediaManager.MediaCallback() {
            @Override
            public void callBack(String path) {
                Log.d(TAG,"调整声音成功了 + "+path);
                // A screen closed meanwhile has released its player.
                if (isDestroyed()){
                    return;
                }
                // setVideo_path_string resets the player onto the adjusted file, so the player
                // must be prepared again; onPrepared starts playback once it is ready.
                setVideo_path_string(path);
                player.prepareAsync();
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SDMssageMode message) {
        // Runs on the main thread for each SDMssageMode posted while this screen is registered,
        // and only logs its code.
        Log.d("sander", "video preview " + message.code);
    }

}
