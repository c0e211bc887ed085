/*
 * Builds the moon rise/set view for the widget. The constructor keeps the application context and
 * records whether background location is granted. createMoonRiseSetView then inflates the rise/set
 * layout and fills its two text views from a MoonRiseSetVO.
 */
package com.dorvovex.moon.widget.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvovex.moon.free.R;
import com.dorvovex.moon.widget.vo.MoonRiseSetVO;

public class WidgetViewRiseSetUtility {

    Context mContext;
    static float ratio = -1.0f;
    View gaugeView = null;
    boolean locationAccepted = false;

    public WidgetViewRiseSetUtility(Context context) {
        // Keeps the application context rather than the passed one, so this object holds no
        // reference to an activity or service.
        mContext = context.getApplicationContext();
        locationAccepted = checkBackgroundLocationAccepted(mContext);
    }

    public View createMoonRiseSetView(MoonRiseSetVO moonRiseSet){
        LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // gaugeView is replaced on each call, so it only ever holds the most recently built view.
        // It is inflated without a parent.
        gaugeView = li.inflate(R.layout.layout_widget_moon_rise_set, null, false);
        // Because the view has no parent, its size is set here: 100 by 100 pixels, as LinearLayout
        // params.
        gaugeView.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
        TextView moonRise = gaugeView.findViewById(R.id.moon_rise_tv);
        TextView moonSet = gaugeView.findViewById(R.id.moon_set_tv);
        moonRise.setText(moonRiseSet.riseTimeStr);
        moonSet.setText(moonRiseSet.setTimeStr);
        return gaugeView;
    }

    private boolean checkBackgroundLocationAccepted(Context context) {
        boolean accepted = false;
        // Background location is a separate runtime permission only from Android 10 (Q). On older
        // versions it counts as accepted without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            accepted = context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        else{
            accepted = true;
        }
        return accepted;
    }
}
