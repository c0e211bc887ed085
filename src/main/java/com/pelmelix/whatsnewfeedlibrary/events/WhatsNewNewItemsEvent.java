package com.pelmelix.whatsnewfeedlibrary.events;

import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewItem;

import java.util.List;

/**
 * Feed items that were not in the previous feed.
 */
public class WhatsNewNewItemsEvent {
    public final List<WhatsNewItem> items;

    public WhatsNewNewItemsEvent(List<WhatsNewItem> items) {
        this.items = items;
    }
}
