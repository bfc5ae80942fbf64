/*
 * Feeds a horizontal strip of frame thumbnails from a list of SDPreviewItem to a RecyclerView.
 * Each bound image view carries its adapter position as a tag. One click handler per holder reads
 * that tag and forwards it to the registered OnItemClickListener. Selection state lives in the
 * items themselves, and the adapter only shows or hides a border view from each item's flag. The
 * owner must therefore change the flags and then notify the adapter.
 */
package com.brimenex.farmer_drone.Recording;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brimenex.farmer_drone.R;

import java.util.List;

public class SDPreviewListAdapter extends RecyclerView.Adapter<SDPreviewListAdapter.ViewHolder> {

    public Context context;
    public List<SDPreviewItem> previewItems;

    public interface OnItemClickListener{
        void onItemClick(Integer position);
    }
    private OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public SDPreviewListAdapter(Context context, List<SDPreviewItem> previewItems) {
        this.context = context;
        this.previewItems = previewItems;
    }

    /**
     * Swaps in a new list reference and redraws every row. The caller keeps the list, so later
     * edits to it show up after the next notify.
     */
    public void updateList(List<SDPreviewItem> previewItems){
        this.previewItems = previewItems;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_item_preview,null);
        final ViewHolder holder = new ViewHolder(itemView);
        // The listener is attached once per holder, not on each bind, so it reads the tag at click
        // time. With no item listener set, taps do nothing.
        holder.frameImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener!=null){
                    itemClickListener.onItemClick((Integer) v.getTag());
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        SDPreviewItem item = previewItems.get(position);

        viewHolder.frameImageView.setImageBitmap(item.getPreview());
        // Each bind rewrites the tag, so a holder reused for row 3 reports 3 when tapped, whatever
        // row it showed before.
        viewHolder.frameImageView.setTag(position);
        viewHolder.selectedLayout.setVisibility(View.VISIBLE);

        if (item.isSelected()) {
            viewHolder.selectedLayout.setVisibility(View.VISIBLE);

        } else {
            viewHolder.selectedLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return previewItems.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView frameImageView;
        View selectedLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            frameImageView = itemView.findViewById(R.id.previewImageView);

            selectedLayout = itemView.findViewById(R.id.selected_border_line);

        }
    }
}
