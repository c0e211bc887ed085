package com.pelmelix.whatsnewfeedlibrary.events;

import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewItem;

import java.util.List;

/**
 * The feed items that were fetched or loaded.
 */
public class WhatsNewUpdateEvent {
    public final List<WhatsNewItem> items;

    public WhatsNewUpdateEvent(List<WhatsNewItem> items) {
        this.items = items;
    }
}
