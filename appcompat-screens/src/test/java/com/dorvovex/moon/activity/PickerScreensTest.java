/*
 * Robolectric tests of two picker screens that show a title and a list of names, and return the
 * value that sits at the tapped name's position. The pick helper builds the launch intent with
 * parallel name and value lists. The tests also check that the space screen's background renderer
 * animates only while the screen is resumed, that the ringtone screen's play button starts and
 * stops a preview, and that either screen finishes in onCreate when an extra is missing.
 */
package com.dorvovex.moon.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvovex.moon.free.BackgroundRenderer;
import com.dorvovex.moon.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PickerScreensTest {

    /**
     * Names and values are parallel lists: row n shows names[n] and returns values[n], so tapping
     * "Chime" at position 1 returns the second URI.
     */
    private static Intent pick(Class<? extends Activity> screen, String title) {
        return new Intent().setClassName("com.dorvovex.moon.free", screen.getName())
                .putExtra(SpaceRecyclerViewActivity.BUNDLE_EXTRA_TITLE, title)
                .putStringArrayListExtra(SpaceRecyclerViewActivity.BUNDLE_EXTRA_LIST_NAMES, new ArrayList<>(Arrays.asList("Bell", "Chime")))
                .putStringArrayListExtra(SpaceRecyclerViewActivity.BUNDLE_EXTRA_LIST, new ArrayList<>(Arrays.asList(
                        "content://media/internal/audio/media/1", "content://media/internal/audio/media/2")));
    }

    /**
     * Reads the label of the nth laid-out child, which matches the adapter position only while
     * every row is on screen, as the two rows here are.
     */
    private static String row(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void spaceListReturnsTheTappedValueAndItsBackgroundRunsWhileResumed() {
        ActivityController<SpaceRecyclerViewActivity> controller = Robolectric.buildActivity(SpaceRecyclerViewActivity.class, pick(SpaceRecyclerViewActivity.class, "Sound")).setup();
        SpaceRecyclerViewActivity activity = controller.get();
        // The renderer is read from a private field by name, so renaming that field breaks this
        // test.
        BackgroundRenderer renderer = ReflectionHelpers.getField(activity, "backgroundRenderer");
        assertTrue(renderer.displayBackground);
        assertTrue(renderer.isAnimating());
        controller.pause();
        assertFalse(renderer.isAnimating());
        controller.resume();
        assertTrue(renderer.isAnimating());

        assertEquals("Sound", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals("Chime", row(list, 1));
        View chime = list.getChildAt(1);
        // The row is chosen through touch events sent to the RecyclerView at the centre of the
        // row, down then up 50 ms later, not through a click on the row view.
        float x = chime.getLeft() + chime.getWidth() / 2f, y = chime.getTop() + chime.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("content://media/internal/audio/media/2",
                shadowOf(activity).getResultIntent().getStringExtra(SpaceRecyclerViewActivity.BUNDLE_STRING_RESULT));
    }

    @Test
    public void ringtoneListPreviewsAndReturnsTheChosenRingtone() {
        // The host's media: the two ringtones are playable sounds.
        for (String uri : pick(RingtoneRecyclerViewActivity.class, "").getStringArrayListExtra(SpaceRecyclerViewActivity.BUNDLE_EXTRA_LIST)) {
            // ShadowMediaPlayer needs media info registered for each data source before it can
            // prepare it; here each sound lasts 1000 ms and prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        RingtoneRecyclerViewActivity activity = Robolectric.buildActivity(RingtoneRecyclerViewActivity.class, pick(RingtoneRecyclerViewActivity.class, "Ringtone")).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals("Bell", row(list, 0));
        // While a preview plays, the button shows the pause icon and the activity's ringtone field
        // is set; a second click shows the play icon again and clears the field.
        ImageButton play = list.getChildAt(0).findViewById(R.id.imageButton);

        play.performClick();
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertNotNull(activity.ringtone);
        play.performClick();
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertNull(activity.ringtone);

        // The row's select button, not its play button, returns the value and finishes the screen.
        list.getChildAt(1).findViewById(R.id.button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("content://media/internal/audio/media/2",
                shadowOf(activity).getResultIntent().getStringExtra(RingtoneRecyclerViewActivity.BUNDLE_STRING_RESULT));
    }

    @Test
    public void screensCloseWhenAnExtraIsMissing() {
        Intent noList = pick(SpaceRecyclerViewActivity.class, "Sound");
        noList.removeExtra(SpaceRecyclerViewActivity.BUNDLE_EXTRA_LIST);
        // create() is enough, because the check for the missing list extra, or the null title
        // below, finishes the screen during onCreate.
        assertTrue(Robolectric.buildActivity(SpaceRecyclerViewActivity.class, noList).create().get().isFinishing());
        Intent noTitle = pick(RingtoneRecyclerViewActivity.class, null);
        assertTrue(Robolectric.buildActivity(RingtoneRecyclerViewActivity.class, noTitle).create().get().isFinishing());
    }
}
