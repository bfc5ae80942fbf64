/*
 * Final step of the recording flow: shows the saved cover, takes a topic text and an optional
 * switch, then hands the cover and the video to a shared callback. The video path arrives as the
 * SDVideoPreviewActivity.extraVideo intent extra. The cover is read from the app file
 * define_preview_image.png, which the preview and cover-picker screens write. Publishing requires
 * a non-empty topic. It may also add the video to the system media library, passes the cover file
 * to ImageSaveUtil.compressRGB565, invokes SDLocalTem's video callback with file URIs and the
 * topic, posts an EventBus message and closes.
 */
package com.brimenex.farmer_drone.Recording;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.brimenex.farmer_drone.R;
import com.brimenex.farmer_drone.main.ImageSaveUtil;
import com.brimenex.farmer_drone.main.SDLocalTem;
import com.brimenex.farmer_drone.model.SDMssageMode;
import com.brimenex.farmer_drone.utils.SystemFileUtil;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

//
// 发布 page
//

public class SDPublishVideoActivity extends AppCompatActivity {

    //返回 的 layout
    private RelativeLayout back_layout;

    //自定义 的 image
    private ImageView preview_imageView;

    //发布按钮
    private RelativeLayout publish_button;

    //输入话题
    private EditText input_text_view;

    //开关
    private Switch publish_switch;

    /**
     * Mirrors the switch. It starts false, and configView sets the switch from it before attaching
     * the listener, so the initial set does not go through the listener.
     */
    private boolean isSwitch = false;

    private String video_path_string; //压缩后的视频路径


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdpublish_video);
        // May hold the compressed file or, if compression failed, the original recording; this
        // screen treats both alike.
        video_path_string = getIntent().getStringExtra(SDVideoPreviewActivity.extraVideo);
        configView();
    }


    public void configView(){
        back_layout = findViewById(R.id.back_layout);
        preview_imageView = findViewById(R.id.define_publish_image);

        back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //图片来自 本地
        Bitmap appBitmap = ImageSaveUtil.loadCameraBitmap(SDPublishVideoActivity.this,"define_preview_image.png");
        preview_imageView.setImageBitmap(appBitmap);

        publish_button = findViewById(R.id.publish_button);
        publish_switch = findViewById(R.id.publish_switch);

        publish_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPublishVideo();
            }
        });

        publish_switch.setChecked(isSwitch);
        publish_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSwitch = isChecked;
            }
        });

        input_text_view = findViewById(R.id.input_text_view);


    }

    public void onPublishVideo(){
        String topic_string = input_text_view.getText().toString();
        // An empty or null topic shows a short toast and returns, leaving the screen open so the
        // user can type one.
        if (TextUtils.isEmpty(topic_string)){
            Toast.makeText(this,"请填写话题",Toast.LENGTH_SHORT).show();
            return;
        }else {
            // Only when the switch is on is the video handed to SystemFileUtil, with the current
            // time in milliseconds and fixed values.
            if (isSwitch){//保存到系统媒体库
                SystemFileUtil.insertVideoToMediaStore(this,video_path_string,System.currentTimeMillis(),480,720,0L);
            }

            // The cover is resolved to its app file by the same name the earlier screens saved
            // under, then passed by path to compressRGB565 before its URI is built.
            File video_image_file = ImageSaveUtil.localBitmapPath(SDPublishVideoActivity.this,"define_preview_image.png");
            //压缩
            ImageSaveUtil.compressRGB565(this,video_image_file.getAbsolutePath());

            File video_full_file = new File(video_path_string);

            Uri video_image_uri = Uri.fromFile(video_image_file);
            Uri video_uri = Uri.fromFile(video_full_file);

            SDLocalTem.getInstance().getVideoCallBack().invoke(video_image_uri.toString(),video_uri.toString(),topic_string);

            //发送消息
            EventBus.getDefault().post(new SDMssageMode(11));
            finish();
        }
    }

}
