/*
 * Shows a survey pop-up whose continue button opens TNSSurveyActivity when the shared survey
 * controller's current survey has questions, and then always finishes the host activity. The
 * layout is scaled from a 720 by 1280 design to the screen.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.pelmelix.surveysystemlibrary.R;
import com.pelmelix.utilities.ScaleLayoutContent;
import com.pelmelix.utilities.ScreenDimensionsUtil;

public class TNSSurveyFragment extends Fragment{

    private TNSSurveyController surveyController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        surveyController = TNSSurveyController.getInstance(getActivity());

        View view = inflater.inflate(R.layout.tns_survey_pop_up_layout, container, false);

        ScaleLayoutContent.scaleContents(view,
                ScreenDimensionsUtil.getScreenDimensions(getActivity()), new Point(720, 1280));
        RelativeLayout continueToSurvey = (RelativeLayout) view.findViewById(R.id.survey_continue);
        continueToSurvey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no questions the host still closes, so the user leaves the pop-up without
                // seeing a survey.
                if (surveyController.tns_survey.questions != null && surveyController.tns_survey.questions.size() > 0){
                    Intent i = new Intent(getContext(), TNSSurveyActivity.class);
                    getActivity().startActivity(i);
                    // The transition must follow startActivity to apply to that launch; finish
                    // comes afterwards so the host closes behind the survey.
                    getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.flipout);
                }
                getActivity().finish();
            }
        });
        return view;
    }
}
