/*
 * Shows the What's New model's items in a vertical RecyclerView. The adapter starts empty in
 * onCreateView. onStart registers on EventBus and fills the adapter from WhatsNewModel, and each
 * feed or survey update event refills it on the main thread until onStop unregisters. Every refill
 * reads the model's current list rather than the event's payload.
 */
package com.pelmelix.whatsnewfeedlibrary.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmelix.whatsnewfeedlibrary.R;
import com.pelmelix.whatsnewfeedlibrary.adapter.WhatsNewAdapter;
import com.pelmelix.whatsnewfeedlibrary.events.SurveysUpdateEvent;
import com.pelmelix.whatsnewfeedlibrary.events.WhatsNewUpdateEvent;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewItem;
import com.pelmelix.whatsnewfeedlibrary.model.WhatsNewModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * Lists the model's feed items, newest first, and refreshes while started as feed and survey
 * updates arrive.
 */
public class WhatsNewFragment extends Fragment {

    private WhatsNewAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.fragment_whats_new, container, false);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // Filled in onStart.
        adapter = new WhatsNewAdapter(getContext(), new ArrayList<WhatsNewItem>());
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This must pair with the unregister in onStop, since EventBus throws when the same
        // subscriber registers twice.
        EventBus.getDefault().register(this);
        showModelItems();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWhatsNewUpdateEvent(WhatsNewUpdateEvent event) {
        showModelItems();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSurveysUpdateEvent(SurveysUpdateEvent event) {
        showModelItems();
    }

    /** The adapter keeps the first copy of an item, so it is refilled with the model's. */
    private void showModelItems() {
        // Every event triggers a full reload, so the adapter is cleared first to keep items from
        // piling up across refills.
        adapter.clearData();
        adapter.addData(new ArrayList<WhatsNewItem>(WhatsNewModel.getInstance().getWhatsNewItems()));
        // A full notify is used because the whole list is replaced.
        adapter.notifyDataSetChanged();
    }
}
