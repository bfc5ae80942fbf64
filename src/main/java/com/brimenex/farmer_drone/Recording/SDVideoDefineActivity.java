/*
 * Lets the user pick a cover frame for the recorded video. The video path comes in the extraVideo
 * intent extra. The large preview first shows the video's first frame, then a background thread
 * pulls a list of frames, which the strip adapter displays with the first one preselected. Tapping
 * a thumbnail clears every flag, marks the tapped item, records it in current_preview_item and
 * shows it large. Confirming writes that frame over define_preview_image.png, the shared cover
 * file the publish screen later shows; cancelling just closes.
 */
package com.brimenex.farmer_drone.Recording;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brimenex.farmer_drone.R;
import com.brimenex.farmer_drone.main.ImageSaveUtil;
import com.brimenex.farmer_drone.main.SDBaseActivity;
import com.brimenex.farmer_drone.main.SDMediaManager;
import com.brimenex.farmer_drone.main.WindowUntil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

//
//   自定义 预览图 page
//

public class SDVideoDefineActivity extends SDBaseActivity implements View.OnClickListener {

    private RelativeLayout cancelButton;
    private RelativeLayout sureButton;

    //预览 图片
    private ImageView previewImageView;

    //截屏 的 lists
    private RecyclerView line_avator_recyclerview;

    //视频 路径
    private String video_path_string;

    //图标列表
    private SDPreviewListAdapter listAdapter;

    //预览 图像 源
    private List<SDPreviewItem> previewItems;

    //当前真的 预览图 item
    private SDPreviewItem current_preview_item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sdvideo_define);
        configView();
        configData();
    }

    public void configData(){
        video_path_string = getIntent().getStringExtra(SDVideoPreviewActivity.extraVideo);
        Bitmap bitmap = SDMediaManager.getFirstBitmapFromVideo(video_path_string);
        previewImageView.setImageBitmap(bitmap);

        // Frame extraction runs on a new thread, and its result is delivered on the main thread,
        // so the adapter is only touched there. A single list is emitted; with no frames the strip
        // stays empty and nothing is preselected.
        Observable.create(new ObservableOnSubscribe<List<SDPreviewItem>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SDPreviewItem>> emitter) throws Exception {
                List<Bitmap> bitmaps = SDMediaManager.getImageListFromVideo(video_path_string);
                List<SDPreviewItem> items = new ArrayList<>();

                for (int i=0;i<bitmaps.size();i++){
                    Bitmap itemBitmap =  bitmaps.get(i);
                    SDPreviewItem item = new SDPreviewItem(itemBitmap,false);
                    // The first frame starts selected and becomes the current cover, matching the
                    // first-frame image already shown in the large preview.
                    if (i==0){
                        item.setSelected(true);
                        current_preview_item = item;
                    }
                    items.add(item);
                }
               emitter.onNext(items);
            }

        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<SDPreviewItem>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<SDPreviewItem> value) {
                        // The field is replaced here. The click listener reads this field at tap
                        // time, so tap positions index into the emitted list rather than the empty
                        // starting one.
                        previewItems = value;
                        listAdapter.updateList(previewItems);
                        Log.d("sander","这里是多少个呢 = "+value.size());
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    private void configView() {
        cancelButton = findViewById(R.id.video_cancel_button);
        sureButton = findViewById(R.id.video_sure_button);
        previewImageView = findViewById(R.id.previewImageView);

        //动态修改 预览 calculate
        Size size = WindowUntil.getAndroiodScreenProperty(this);
        // Sizes the preview to the screen's aspect ratio, 320 pixels narrower than the screen. For
        // example, a 1080 by 1920 screen gives ratio 0.5625, width 760 and height 760 / 0.5625 =
        // 1351 after truncation.
        float ratio = (float) size.getWidth() / size.getHeight();
        ViewGroup.LayoutParams layoutParams = previewImageView.getLayoutParams();
        layoutParams.width = size.getWidth() - 320;
        layoutParams.height = (int) (layoutParams.width / ratio);
        previewImageView.setLayoutParams(layoutParams);

        cancelButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);

        line_avator_recyclerview = findViewById(R.id.line_avator_recyclerview);
        // Starts empty so the adapter has a list to count before the frames arrive.
        previewItems = new ArrayList<>();

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        line_avator_recyclerview.setLayoutManager(manager);
        listAdapter = new SDPreviewListAdapter(this, previewItems);
        listAdapter.setItemClickListener(new SDPreviewListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Integer position) {
                // Clearing every flag before setting one keeps at most one item selected;
                // notifyDataSetChanged then redraws all borders.
                for (int i=0;i<previewItems.size();i++){
                    previewItems.get(i).setSelected(false);
                }
                SDPreviewItem item = previewItems.get(position);
                item.setSelected(true);
                current_preview_item = item;
                listAdapter.notifyDataSetChanged();
                previewImageView.setImageBitmap(item.getPreview());
            }
        });
        line_avator_recyclerview.setAdapter(listAdapter);
    }

    @Override
    public void onClick(View v) {
        // Only the cancel and confirm buttons are registered with this listener.
        switch (v.getId()) {
            case R.id.video_cancel_button: //取消事件
                on_cancel_action();
                break;
            case R.id.video_sure_button://确定事件
                on_sure_action();
                break;
        }
    }

    private void on_cancel_action(){
        finish();
    }

    private void on_sure_action(){
        // Overwrites the cover file the publish screen reads. Cancel, or a list not loaded yet or
        // with no frames, leaves in place the cover the preview screen saved.
        if (current_preview_item != null){
            ImageSaveUtil.saveCameraBitmap(this,current_preview_item.getPreview(),"define_preview_image.png");
        }
        finish();
    }
}
