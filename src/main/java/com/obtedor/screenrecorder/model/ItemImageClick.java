package com.obtedor.screenrecorder.model;

import com.obtedor.screenrecorder.view.ItemImage;

/**
 * Clicks on a screenshot tile.
 */
public interface ItemImageClick {
    void onItemImageClick(ItemImage itemImage);

    void onItemImageLongClick(ItemImage itemImage);
}
