package com.pelmelix.whatsnewfeedlibrary.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewItem;

import java.util.List;

/**
 * Base for feed adapters. addData and clearData do nothing here; a subclass that keeps items must
 * override both.
 */
public abstract class BaseWhatsNewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    //region VIEWHOLDER CLASS

    public static class VH extends RecyclerView.ViewHolder {
        public VH(View v) {
            super(v);
        }
    }

    //endregion

    /**
     * This method is used to append a {@link List} of {@link WhatsNewItem} objects to this adapter.
     * Adds to or joins to the {@code BaseWhatsNewAdapter} item data list.
     *
     * @param dataSet the data set of {@link WhatsNewItem}'s that is appended to the item data list
     */
    public void addData(List<WhatsNewItem> dataSet) {

    }

    /**
     * This method is used to clear the {@link List} of {@link WhatsNewItem} objects in this adapter.
     * Emptys the {@code BaseWhatsNewAdapter} item data list.
     */

    public void clearData() {

    }

}
