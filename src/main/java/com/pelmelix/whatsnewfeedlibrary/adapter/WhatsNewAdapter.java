/*
 * Binds WhatsNewItem objects into RecyclerView rows inflated from whats_new_item. Items are held
 * in a HashSet, which drops duplicates by the item's equals and hashCode, and are copied into a
 * list sorted by WhatsNewItem.dateComparator; adapter positions index that list. Each row shows an
 * HTML-rendered title and description, a date in the device's date format and a Picasso-loaded
 * thumbnail, plus an overlay for surveys already taken. Clicking a row acts on the item's type:
 * type 1 opens its URL in a browser, type 2 runs an untaken survey and type 3 records a click and
 * opens RewardActivity.
 */
package com.pelmelix.whatsnewfeedlibrary.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmelix.surveysystemlibrary.tnssurvey.TNSSurveyController;
import com.pelmelix.whatsnewfeedlibrary.R;
import com.pelmelix.whatsnewfeedlibrary.activity.RewardActivity;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewItem;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewModel;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewRewardItem;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewSurveyItem;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WhatsNewAdapter extends BaseWhatsNewAdapter<WhatsNewAdapter.ViewHolder> {

    private static final String TAG = "WhatsNewAdapter";

    /**
     * Sorted copy rebuilt from mDataSet on each addData; binding and getItemCount read only this
     * list.
     */
    private List<WhatsNewItem> mDataList;
    /**
     * Keeps every item ever added until clearData, so adding an item equal to one already held
     * changes nothing.
     */
    private Set<WhatsNewItem> mDataSet = new HashSet<>();
    /**
     * Date-only formatter following the user's locale settings, so no time of day is shown.
     */
    private DateFormat dateFormatter;
    private Context context;

    /**
     * Its item field is reassigned on every bind, so the click listener always acts on the item
     * currently shown, not the one present when the holder was created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public WhatsNewItem item;
        private final TextView tvTitle;
        private final TextView tvDescription;
        private final TextView tvDate;
        private final ImageView ivThumbnail;
        private final View vCompletedOverlay;

        ViewHolder(View v) {
            super(v);

            // Define click listener for the ViewHolder's View.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                    // Item types: 1 = link, 2 = survey, 3 = reward
                    switch (item.type) {
                        case 1:
                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            // Parse and set the intent data
                            intent.setData(Uri.parse(item.url));

                            try {
                                // Attempt to open in web browser
                                v.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException activityNotFoundException) {
                                // If a web browser was not installed, alert user
                                AlertDialog.Builder noBrowserAlertBuilder = new AlertDialog.Builder(v.getContext());
                                noBrowserAlertBuilder.setTitle(R.string.no_web_browser_title);
                                noBrowserAlertBuilder.setMessage(R.string.no_web_browser_message);
                                AlertDialog noBrowserAlert = noBrowserAlertBuilder.create();

                                noBrowserAlert.show();
                            }
                            break;
                        case 2:
                            // Type 2 items are cast to WhatsNewSurveyItem; a survey already taken
                            // ignores the click.
                            if (!((WhatsNewSurveyItem)item).survey.taken) {
                                //run the survey
                                TNSSurveyController controller = TNSSurveyController.getInstance(v.getContext());
                                // Copies the feed's action bar colour into the survey controller
                                // so the survey screens match the feed.
                                controller.actionBarColorId = WhatsNewModel.getInstance().actionBarColorId;
                                controller.showSurvey(v.getContext(), ((WhatsNewSurveyItem)item).survey);
                            }
                            break;
                        case 3:
                            WhatsNewRewardItem rewardItem = (WhatsNewRewardItem)item;
                            if (rewardItem.reward != null) {
                                // One flag per reward id, e.g. id 7 gives the key
                                // "rewardItemClicked_7" in the default shared preferences.
                                String rewardItemClickedKey = "rewardItemClicked_" + rewardItem.reward.id;
                                PreferenceManager.getDefaultSharedPreferences(v.getContext())
                                        .edit()
                                        .putBoolean(rewardItemClickedKey, true)
                                        .apply();

                                Intent rewardIntent = new Intent(v.getContext(), RewardActivity.class);
                                rewardIntent.putExtra(RewardActivity.EXTRA_URL, rewardItem.url);
                                // The completed survey's id goes to RewardActivity, which posts it
                                // as the form body to the reward URL.
                                rewardIntent.putExtra(RewardActivity.EXTRA_COMPLETED_SURVEY_ID, rewardItem.survey.completedSurvey.id);
                                v.getContext().startActivity(rewardIntent);
                            }
                            break;
                    }

                }
            });
            tvTitle = (TextView)v.findViewById(R.id.title);
            tvDescription = (TextView)v.findViewById(R.id.description);
            tvDate = (TextView)v.findViewById(R.id.date);
            ivThumbnail = (ImageView)v.findViewById(R.id.thumbnail);
            vCompletedOverlay = v.findViewById(R.id.completed_overlay);
            // At construction item is still null, so the instanceof test below is false and the
            // overlay starts hidden; onBindViewHolder sets the real visibility.
            vCompletedOverlay.setVisibility(View.INVISIBLE);
            if (item instanceof WhatsNewSurveyItem && ((WhatsNewSurveyItem) item).survey.taken)
                vCompletedOverlay.setVisibility(View.VISIBLE);
        }

        public TextView getTitle() {
            return tvTitle;
        }

        public TextView getDescription() {
            return tvDescription;
        }

        public TextView getDate() {
            return tvDate;
        }

        public ImageView getThumbnail() {
            return ivThumbnail;
        }
    }

    /**
     * Constructor.
     */
    public WhatsNewAdapter(Context context, ArrayList<WhatsNewItem> dataSet) {
        this.context = context;
        this.dateFormatter = android.text.format.DateFormat.getDateFormat(context);
        // Goes through the overridden addData, so the initial items are deduplicated and sorted
        // like later ones.
        addData(dataSet);
    }

    @Override
    public void addData(List<WhatsNewItem> dataSet) {
        // Merges into the set, then rebuilds and re-sorts the whole list, e.g. held {A, B} plus
        // [B, C] gives {A, B, C}, ordered by dateComparator.
        mDataSet.addAll(dataSet);
        mDataList = new ArrayList<WhatsNewItem>(mDataSet);
        Collections.sort(mDataList, WhatsNewItem.dateComparator);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public WhatsNewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.whats_new_item, viewGroup, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(WhatsNewAdapter.ViewHolder viewHolder, final int position) {
        Log.d(TAG, "Element " + position + " set.");

        // The element at this position; the lines below read the same element again through
        // mDataList.
        WhatsNewItem model = mDataList.get(position);
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        viewHolder.getTitle().setText(Html.fromHtml(mDataList.get(position).title));
        viewHolder.getDescription().setText(Html.fromHtml(mDataList.get(position).description));
        // Don't display time only date
        viewHolder.getDate().setText(dateFormatter.format(mDataList.get(position).date));
        // Picasso loads the thumbnail in the background and puts it into the row's ImageView when
        // it arrives.
        Picasso.with(context).load(mDataList.get(position).thumbnail).into(viewHolder.getThumbnail());
        // Stored so the click listener set up in the ViewHolder constructor knows what this row
        // shows.
        viewHolder.item = mDataList.get(position);

        // Visibility is set on every bind because rows are recycled; a row that last showed a
        // taken survey would otherwise keep its overlay.
        if (model instanceof WhatsNewSurveyItem)
            viewHolder.vCompletedOverlay.setVisibility(((WhatsNewSurveyItem)model).survey.taken ? View.VISIBLE : View.INVISIBLE);
        else
            viewHolder.vCompletedOverlay.setVisibility(View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public void clearData() {
        // Both collections are emptied, so items added later are not merged with the old ones, and
        // the view is told to redraw.
        mDataList.clear();
        mDataSet.clear();
        notifyDataSetChanged();
    }
}
