/*
 * Backs a list or grid of image items with a BaseAdapter over the caller's list of ItemImage.
 * getView inflates item_image_library only when it is given no view to reuse, and keeps an
 * ItemChooseImageView holder in the view's tag. Every call then restyles the row from the current
 * item: the check marker's visibility follows isStatusChoose, and the image comes from the file
 * path through Glide or falls back to a loading placeholder.
 */
package com.obtedor.screenrecorder.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.obtedor.screenrecorder.R;
import com.obtedor.screenrecorder.model.ItemImageClick;
import com.obtedor.screenrecorder.view.ItemImage;

import java.io.File;
import java.util.List;

/**
 * Adapter that shows image items, marking the chosen ones
 */

public class ItemImageAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    ItemImageClick itemImageClick;
    /**
     * Held by reference, not copied, so changes the caller makes to this list appear on the next
     * getView.
     */
    private List<ItemImage> lstImage;

    public ItemImageAdapter(Context context, List<ItemImage> lstImage , ItemImageClick itemImageClick) {
        this.context = context;
        this.lstImage = lstImage;
        this.itemImageClick = itemImageClick;

        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return lstImage.size();
    }

    @Override
    public Object getItem(int position) {
        return lstImage.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes whenever items before it are
        // added or removed.
        return position;
    }

    private void changeSizeItem(){
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemChooseImageView holder;
        if(convertView == null){
            convertView = inflater.inflate( R.layout.item_image_library , parent , false );
            // The holder keeps the item and callback given when the view is inflated; reusing the
            // view through getTag does not update them, so holder.itemImage can differ from the
            // item the row now shows.
            holder = new ItemChooseImageView( convertView , lstImage.get(position) , itemImageClick);
            convertView.setTag( holder );
        }else {
            holder = (ItemChooseImageView) convertView.getTag();
        }

        if (lstImage.get(position).isStatusChoose()) {
            holder.imgChoose.setVisibility(View.VISIBLE);
        }else {
            holder.imgChoose.setVisibility(View.GONE);
        }

        if(lstImage.get(position).getPathImage() != null) {
            Log.d( "##" ,lstImage.get(position).getPathImage());
            Glide.with(context).load(new File(lstImage.get(position).getPathImage())).into(holder.imgValue);
            // Clears a placeholder background left by an earlier no-path binding of this reused
            // view, so it does not show behind the loaded image.
            holder.imgValue.setBackground( null );

        } else {
            // With no path, a pending load for the row's last item is cancelled, the old bitmap is
            // cleared and a placeholder background is shown.
            Glide.with(context).clear(holder.imgValue);
            holder.imgValue.setImageBitmap( null );
            holder.imgValue.setBackgroundResource( R.drawable.ic_image_loading );
        }

        return convertView;
    }

    /**
     * Caches the row's child views so a reused view skips findViewById; the adapter reads only
     * imgValue and imgChoose.
     */
    public class ItemChooseImageView {

        public ImageView  imgValue;
        public ImageView  imgChoose;
        public ViewGroup layoutFather;
        ItemImage itemImage;
        ItemImageClick itemImageClick;


        public
        ItemChooseImageView(View view, ItemImage itemImage, ItemImageClick itemImageClick) {
            this.itemImage = itemImage;
            this.itemImageClick = itemImageClick;
            layoutFather = view.findViewById(R.id.layoutFather);
            imgValue = view.findViewById(R.id.imgValueItemImage);
            imgChoose = view.findViewById(R.id.imgChooseItemImage);
        }

    }

}
