/*
 * Models one feed entry, filled either from a JSON object or by a subclass. Identity follows the
 * id when both items have one; otherwise it compares the type and every content field, and
 * hashCode mirrors that split so the items work in hash sets. getDifference sorts two lists newest
 * first and returns the new items dated after the newest old one that the old list does not
 * already contain.
 */
package com.pelmelix.whatsnewfeedlibrary.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WhatsNewItem {

    /**
     * Default kind for items parsed from JSON; subclasses such as the reward item put their own
     * constant in type.
     */
    public static final int TYPE_WEB = 1;

    public String id;
    public String title;
    public String description;
    public Date date;
    public String thumbnail;
    public String url;

    public int type = TYPE_WEB;

    public boolean completed;

    public WhatsNewItem() {

    }

    public WhatsNewItem(JSONObject itemJSON) throws JSONException {

        parseJson(itemJSON);
    }

    /**
     * Every key is required, since getString and getLong throw JSONException when a key is
     * missing; type is reset to TYPE_WEB whatever it held before.
     */
    public void parseJson(JSONObject itemJSON) throws JSONException {

        this.id = itemJSON.getString("id");
        this.title = itemJSON.getString("title");
        this.description = itemJSON.getString("description");
        // The date is read as epoch milliseconds, so a value of 0 gives 1970-01-01 UTC.
        this.date = new Date(itemJSON.getLong("date"));
        this.thumbnail = itemJSON.getString("thumbnail");
        this.url = itemJSON.getString("url");

        this.type = TYPE_WEB;
    }

    @Override
    public boolean equals(Object that) {

        if (this == that) return true;

        if (that == null || getClass() != that.getClass()) {
            return false;
        }

        WhatsNewItem thatItem = (WhatsNewItem)that;

        // When both ids are present they alone decide equality, so a re-fetched item with the same
        // id but an edited title still equals the stored one.
        if (this.id != null && thatItem.id != null)
            return thatItem.id.equals(this.id);

        // An item with an id never equals one without, since their hash codes are made apart.
        if (this.id != null || thatItem.id != null)
            return false;

        // With no ids on either side, the type and every content field must match; hashCode
        // combines the same fields.
        if (this.type != thatItem.type)
            return false;

        if (title != null ? !title.equals(thatItem.title) : thatItem.title != null) {
            return false;
        }

        if (description != null ? !description.equals(thatItem.description) : thatItem.description != null) {
            return false;
        }

        if (date != null ? !date.equals(thatItem.date) : thatItem.date != null)
            return false;

        if (thumbnail != null ? !thumbnail.equals(thatItem.thumbnail) : thatItem.thumbnail != null)
            return false;

        return url != null ? url.equals(thatItem.url) : thatItem.url == null;
    }

    @Override
    public int hashCode() {

        int result;

        // Hashing uses only the id when it is present, which keeps equal items with the same id in
        // the same bucket.
        if (id != null)
            result = id.hashCode();
        else {
            result = title != null ? title.hashCode() : 0;
            result = 31 * result + (description != null ? description.hashCode() : 0);
            result = 31 * result + (date != null ? date.hashCode() : 0);
            result = 31 * result + (thumbnail != null ? thumbnail.hashCode() : 0);
            result = 31 * result + (url != null ? url.hashCode() : 0);

            result = 31 * result + type;
        }

        // Logs on every hash, including each set lookup.
        Log.i("Hash", result + " - " + title);

        return result;

    }

    public static List<WhatsNewItem> getDifference(List<WhatsNewItem> oldItems, List<WhatsNewItem> newItems) {

        List<WhatsNewItem> difference = new ArrayList<>();

        if (oldItems != null && newItems != null) {

            // Both lists are sorted in place, so the caller's lists come back newest first; an
            // item with a null date throws here.
            Collections.sort(oldItems, dateComparator);
            Collections.sort(newItems, dateComparator);

            // The epoch is the cutoff when the old list is empty, so every new item dated after
            // 1970 qualifies.
            Date latestOldItemDate = new Date(0);

            if (oldItems.size() > 0)
                latestOldItemDate = oldItems.get(0).date;

            for (WhatsNewItem newItem : newItems) {

                // The date test is strict: with the newest old item at 10:00, a new item at 10:00
                // is skipped even though it is unseen, and one at 10:01 is kept unless contains
                // finds an equal item.
                if (newItem.date.after(latestOldItemDate) && !oldItems.contains(newItem))
                    difference.add(newItem);

            }
        }

        return difference;
    }

    /**
     * Compares rhs to lhs, giving descending (newest first) order. A null date throws.
     */
    public static Comparator<WhatsNewItem> dateComparator = new Comparator<WhatsNewItem>() {
        @Override
        public int compare(WhatsNewItem lhs, WhatsNewItem rhs) {

            return rhs.date.compareTo(lhs.date);
        }
    };
}
