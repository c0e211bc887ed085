/*
 * Shows one survey from TNSSurveyController as a series of questions, one at a time, and submits
 * the answers at the end. onCreate picks the survey by the intent id, builds the UI behind a
 * "Loading..." overlay and calls loadSurvey, which tries again after two seconds and again on each
 * SurveysUpdatedEvent until it succeeds. Next, back and radio clicks all end in loadQuestion,
 * which moves a 1-based currentNumber by plus or minus one, saves progress and skips questions
 * whose conditions fail. Going below the first question finishes the activity, and going past the
 * last opens the final screen, which submits through the controller. One overlay serves for
 * loading, the intro message, completion and errors, and the showInitialMessage and
 * submitDataAgain flags decide what its OK button does.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.pelmelix.surveysystemlibrary.R;
import com.pelmelix.surveysystemlibrary.tnssurvey.events.SurveyCompletedEvent;
import com.pelmelix.surveysystemlibrary.tnssurvey.events.SurveysUpdatedEvent;
import com.pelmelix.utilities.ScaleLayoutContent;
import com.pelmelix.utilities.ScreenDimensionsUtil;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TNSSurveyActivity extends AppCompatActivity implements TNSScrollView.OnBottomReachedListener {

    private static String TAG = "TNSSurveyActivity";
    private View mainView;
    private ImageView progressImage;
    private TextView questionTV;
    private TextView progressTV;
    private Button continueButton;
    private RelativeLayout headerView;
    private LinearLayout questionView;
    private LinearLayout checkBoxAnswerHolder;
    private LinearLayout radioAnswerHolder;
    private RadioGroup radioHolder;
    private TNSSurveyController surveyController;
    /**
     * Taken from surveyController.tns_survey in loadSurveyItems; questions are read by 0-based
     * index from it throughout.
     */
    private TNSSurveyVO tns_survey;
    /**
     * Question now on screen; its isAnswered flag is what nextButtonPressed checks before moving
     * on.
     */
    private TNSQuestionVO currentQuestion;
    /**
     * Checkbox rows of the current question, used to apply resetAnswers exclusivity; cleared on
     * every question load.
     */
    private ArrayList<TNSCheckBox> tnsCheckBoxList = new ArrayList<>();
    /**
     * 1-based number of the shown question: 0 means before the first (the activity finishes) and
     * maxNumber + 1 means the final screen.
     */
    private int currentNumber = 0;
    /**
     * Number of questions in the survey, set in loadSurveyItems; 0 makes loading fail.
     */
    private int maxNumber = 0;
    /**
     * Set to whichever answer container, radio or checkbox, is visible for the current question.
     */
    private View holder;
    /**
     * Radio buttons of the current question, replaced with a new list on each load; setTextSize
     * and clearAllRadioButtons walk it.
     */
    private ArrayList<RadioButton> radioButtons = new ArrayList<>();

    /**
     * Posts the 500 ms auto-advance after a radio answer is picked.
     */
    Handler mHandler = new Handler();

    /**
     * True from the start of a slide-out until the matching slide-in ends; while set, further next
     * or back animations are ignored.
     */
    private boolean isAnimationRunning = false;

    /**
     * True while the overlay shows the survey's initial message, so the OK button only hides the
     * overlay.
     */
    private boolean showInitialMessage = false;
    /**
     * Set when submission fails, so the OK button (relabelled "try again") submits again instead
     * of closing.
     */
    private boolean submitDataAgain = false;
    /**
     * Set only when an untaken survey loads; it stops the delayed retry and later
     * SurveysUpdatedEvents from loading again. For a survey already taken it stays false, so each
     * later SurveysUpdatedEvent calls loadSurvey again.
     */
    private boolean loadedSurvey = false;

    /**
     * Prevents a second text-size menu or dialog from opening while one is showing; both dismiss
     * paths clear it.
     */
    boolean isShowingMenu = false;
    private TNSScrollView scrolLView;

    // SURVEY COMPLETE SCREEN
    private RelativeLayout progressScreen;
    private Button progressOkButton;
    private TextView tvProgressTitle;
    private TextView tvProgressMessage;
    private ProgressBar progressBar;
    //***************************

    int loadCount = 0;


    /**
     * Intent extra key for the survey id handed to surveyController.selectSurvey.
     */
    public final static String EXTRA_ID = "id";

    /**
     * Tint for radio buttons: white when unchecked, accent color when checked; built in onCreate
     * before any button exists.
     */
    ColorStateList colorStateList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tns_survey_activity);
        // The controller must be in hand before setUpActionBar, which reads its color and title,
        // and before loadSurvey, which reads the selected survey.
        surveyController = TNSSurveyController.getInstance(this);

        Bundle b = getIntent().getExtras();
        String sid = null;
        if (b != null) {
            sid = b.getString(EXTRA_ID);
            if (sid != null) {
                // Without an id extra the controller keeps whatever survey it already has
                // selected.
                surveyController.selectSurvey(sid);
            }
        }


        // State lists match the first entry that fits, so the negative state_checked entry covers
        // every unchecked state.
        colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked}  // checked
                },
                new int[]{
                        getResources().getColor(R.color.white),
                        getResources().getColor(R.color.accent_color),
                }
        );

        setUpActionBar();
        // Views must be found here before showProgressScreen and loadSurvey touch them.
        setUpUI();

        // Shows the overlay with the progress bar and no title, covering the question area until
        // loadSurvey decides what to show.
        showProgressScreen(true, null, "Loading...", true);

        Log.i(TAG, "Creating Survey...");

        // Load Survey Items
        if (!loadSurvey()) {
            // Retries only once, unless onSurveysUpdatedEvent has loaded it by then. Any later load
            // depends on onSurveysUpdatedEvent.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!loadedSurvey)
                        loadSurvey();
                }
            }, 2000);
        }
    }


    /**
     * Popup text-size menu anchored to the menu button; each item stores a size constant in the
     * controller and then setTextSize re-applies it to the views on screen.
     */
    private void createOptions4x(View anchor) {
        if (isShowingMenu)
            return;

        PopupMenu popupMenu = new PopupMenu(this, anchor);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.text_size_menu, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Cleared here as well as on dismiss, so the guard is free again as soon as an
                // item is picked.
                isShowingMenu = false;

                if (item.getItemId() == R.id.small) {
                    surveyController.setSurveyTextMultiplier(TNSSurveyActivity.this, TNSSurveyController.TEXT_SIZE_SMALL);
                    setTextSize();
                } else if (item.getItemId() == R.id.medium) {
                    surveyController.setSurveyTextMultiplier(TNSSurveyActivity.this, TNSSurveyController.TEXT_SIZE_MEDIUM);
                    setTextSize();
                } else if (item.getItemId() == R.id.large) {
                    surveyController.setSurveyTextMultiplier(TNSSurveyActivity.this, TNSSurveyController.TEXT_SIZE_LARGE);
                    setTextSize();
                } else if (item.getItemId() == R.id.xlarge) {
                    surveyController.setSurveyTextMultiplier(TNSSurveyActivity.this, TNSSurveyController.TEXT_SIZE_XLARGE);
                    setTextSize();
                }

                return true;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                isShowingMenu = false;
            }
        });

        // Set just before show so a second tap on the menu button returns at the guard above.
        isShowingMenu = true;
        popupMenu.show();
    }


    /**
     * Dialog version of the text-size menu. "which" is the index into the text_sizes array, so
     * 0..3 map to TEXT_SIZE_SMALL..TEXT_SIZE_XLARGE.
     */
    private void createOptions2x() {
        // Shares the isShowingMenu guard with the popup version.
        if (isShowingMenu)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] items = getResources().getStringArray(R.array.text_sizes);
        builder.setTitle("Options")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            surveyController.setSurveyTextMultiplier(TNSSurveyActivity.this, TNSSurveyController.TEXT_SIZE_SMALL);
                            setTextSize();
                        } else if (which == 1) {
                            surveyController.setSurveyTextMultiplier(TNSSurveyActivity.this, TNSSurveyController.TEXT_SIZE_MEDIUM);
                            setTextSize();
                        } else if (which == 2) {
                            surveyController.setSurveyTextMultiplier(TNSSurveyActivity.this, TNSSurveyController.TEXT_SIZE_LARGE);
                            setTextSize();
                        } else if (which == 3) {
                            surveyController.setSurveyTextMultiplier(TNSSurveyActivity.this, TNSSurveyController.TEXT_SIZE_XLARGE);
                            setTextSize();
                        }
                    }
                });

        Dialog dialog = builder.create();
        // A list dialog dismisses itself after an item is clicked, so this listener frees the
        // guard for both a choice and a cancel.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface anInterface) {
                isShowingMenu = false;
            }
        });

        isShowingMenu = true;

        dialog.show();
    }


    /**
     * Re-applies the stored text size to the question, to each checkbox label and to each radio
     * button, as pixels: the ScaleLayoutContent ratio times the controller's size, e.g. a ratio of
     * 1.5 and a size of 20 gives 30 px.
     */
    public void setTextSize() {
        questionTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleLayoutContent.getScaleRationWithDefault(this) * surveyController.getSurveyTextSize(this));

        // Children of checkBoxAnswerHolder are TNSCheckBox holders; rows without an R.id.textview
        // child are passed over.
        for (int i = 0; i < checkBoxAnswerHolder.getChildCount(); i++) {
            View view = checkBoxAnswerHolder.getChildAt(i);
            if (view != null) {
                TextView textView = (TextView) view.findViewById(R.id.textview);
                if (textView != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleLayoutContent.getScaleRationWithDefault(this) * surveyController.getSurveyTextSize(this));
                }
            }
        }

        // radioButtons is empty until the first question is loaded.
        for (RadioButton radioButton : radioButtons) {
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleLayoutContent.getScaleRationWithDefault(this) * surveyController.getSurveyTextSize(this));
        }
    }


    /**
     * Replaces the system back action: super is never called, so back only steps to the previous
     * question. From question 1 it reaches 0 and loadQuestion finishes the activity; on the final
     * screen (maxNumber + 1) back does nothing.
     */
    @Override
    public void onBackPressed() {

        if (currentNumber >= 0 && currentNumber <= maxNumber) {
            animateLoadPrevQuestion();
        }
    }


    /**
     * Finds and wires the views, hides the overlay, the OK button and the continue button until a
     * state needs them, then scales the layout from the 720x1280 design size.
     */
    private void setUpUI() {
        mainView = findViewById(R.id.container);

        scrolLView = (TNSScrollView) findViewById(R.id.scroll_view);

        progressTV = (TextView) findViewById(R.id.progress_text_view);
        // The "question x of y" text is hidden entirely when the controller turns it off.
        if (!surveyController.showQuestionNumberText) {
            progressTV.setVisibility(View.GONE);
        }

        progressImage = (ImageView) findViewById(R.id.progress_image);
        progressImage.setVisibility(View.INVISIBLE);

        questionTV = (TextView) findViewById(R.id.question);
        // Sets the raw controller size here; setTextSize is what applies the scale ratio.
        questionTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, surveyController.getSurveyTextSize(this));

        continueButton = (Button) findViewById(R.id.continue_button);
        headerView = (RelativeLayout) findViewById(R.id.header_view);
        questionView = (LinearLayout) findViewById(R.id.question_view);
        checkBoxAnswerHolder = (LinearLayout) findViewById(R.id.check_box_answers);
        radioAnswerHolder = (LinearLayout) findViewById(R.id.radio_answers);
        radioHolder = (RadioGroup) findViewById(R.id.radio_holder);

        // PROGRESS SCREEN
        progressScreen = (RelativeLayout) findViewById(R.id.progress_screen);
        progressScreen.setVisibility(View.GONE);
        // Returning true consumes every touch, so while the overlay is visible nothing beneath it
        // can be tapped.
        progressScreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tvProgressTitle = (TextView) findViewById(R.id.tvProgressTitle);
        tvProgressMessage = (TextView) findViewById(R.id.tvProgressMessage);
        progressOkButton = (Button) findViewById(R.id.progressOkButton);
        progressOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressOkButtonPressed();
            }
        });
        progressOkButton.setVisibility(View.INVISIBLE);


        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextButtonPressed();
            }
        });
        continueButton.setVisibility(View.INVISIBLE);

        scaleView(mainView);

        // The activity is the scroll view's bottom-reached listener; onBottomReached does nothing.
        scrolLView.setOnBottomReachedListener(this);
    }


    /**
     * Moves forward only when the current question is answered. From the last question it goes
     * straight to the final screen without the slide animation; past it, nothing moves.
     */
    private void nextButtonPressed() {
        if (currentNumber > maxNumber) return;
        // Relies on loadQuestion having set currentQuestion; before a survey loads the continue
        // button is invisible.
        if (currentQuestion.isAnswered) {
            // On the last question loadNextQuestion moves currentNumber to maxNumber + 1, which
            // makes loadQuestion open the final screen.
            if (currentNumber == maxNumber) {
                loadNextQuestion();
            } else {
                animateLoadNextQuestion();
            }
        } else {
            // The action only dismisses the snackbar; the user stays on the question.
            Snackbar.make(findViewById(R.id.container), getResources().getString(R.string.answer_the_question), Snackbar.LENGTH_SHORT)
                    .setAction(getResources().getString(R.string.dismiss_caps), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    })
                    .setActionTextColor(getResources().getColor(android.R.color.holo_red_light))
                    .show();
        }
    }


    /**
     * Checks are in priority order: first the intro message is hidden, then a failed submission is
     * retried through loadFinalScreen, and only when both flags are false does OK close the
     * activity.
     */
    private void progressOkButtonPressed() {
        if (showInitialMessage) { // Hiding beginning Message
            showProgressScreen(false, null, null, false);
            showInitialMessage = false;
        } else if (submitDataAgain) { // Submit Again
            loadFinalScreen();
        } else { // This mean that survey is complete
            finish(); // close the Activity and return to parent
        }
    }


    /**
     * Uses a custom action bar view with zero insets and padding so it fills the toolbar; its back
     * area runs the same onBackPressed as the system back key.
     */
    private void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.tns_action_bar);
        actionBar.setElevation(0);

        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setPadding(0, 0, 0, 0);

        LinearLayout backButtonActionLayout = (LinearLayout) findViewById(R.id.back_button_layout);
        backButtonActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Apply the configured ActionBar color
        View actionBarView = findViewById(R.id.fragment_actionbar_holder);
        // A color of 0 means none is configured, and the layout's own background stays.
        if (surveyController.actionBarColorId != 0) {
            actionBarView.setBackgroundDrawable(new ColorDrawable(surveyController.actionBarColorId));
            backButtonActionLayout.setBackgroundDrawable(new ColorDrawable(surveyController.actionBarColorId));
        }

        // Setup survey title
        TextView actionBarText = (TextView) findViewById(R.id.actionBarText);
        if (surveyController.surveyTitle != null) {
            actionBarText.setText(surveyController.surveyTitle);
        } else {
            actionBarText.setText(getResources().getString(R.string.survey));
        }

        // Setup ActionBar Menu
        ImageButton menuButton = (ImageButton) findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices below API 11 get the dialog version; newer ones get the popup anchored
                // to the button.
                if (Build.VERSION.SDK_INT < 11) {
                    createOptions2x();
                } else {
                    createOptions4x(v);
                }
            }
        });

        scaleView(findViewById(R.id.fragment_actionbar_holder));
    }

    /**
     * Scales a view's contents from the 720x1280 design size to the real screen size; null views
     * are ignored.
     */
    private void scaleView(View view) {
        if (view != null) {
            ScaleLayoutContent.scaleContents(view, ScreenDimensionsUtil.getScreenDimensions(this), new Point(720, 1280));
        }
    }



    /**
     * Returns true once the survey has questions. It then loads question 1 behind the overlay and
     * picks what the overlay shows: the completed message with no OK button if already taken, the
     * initial message with OK if there is one, or nothing.
     */
    private boolean loadSurvey() {

        loadCount++;

        if (loadSurveyItems()) {

            // Builds the first question (currentNumber 0 to 1) before the overlay decision, so it
            // is ready when the overlay is hidden.
            loadNextQuestion();

            if (tns_survey.taken == true) {

                continueButton.setVisibility(View.INVISIBLE);

                showProgressScreen(true, getResources().getString(R.string.survey_completed_title), getResources().getString(R.string.survey_completed_message), false);
            } else {

                if (tns_survey.initialMesssage != null) {   // If need to show a initial message, show...
                    showProgressScreen(true, tns_survey.survey_title, tns_survey.initialMesssage, false);
                    progressOkButton.setVisibility(View.VISIBLE);

                    showInitialMessage = true;
                } else {
                    showProgressScreen(false, null, null, false);
                }

                // Not set for a taken survey, so later update events can load it again.
                loadedSurvey = true;
            }

            return true;
        }

        return false;
    }



    /**
     * Copies the controller's survey and resets position. It returns false for a null survey, null
     * questions or zero questions; on success currentNumber is 0, so the next loadNextQuestion
     * shows question 1. Example: 10 questions give maxNumber 10.
     */
    private boolean loadSurveyItems() {
        tns_survey = surveyController.tns_survey;

        if (tns_survey != null && tns_survey.questions != null) {
            maxNumber = tns_survey.questions.size();
            currentNumber = 0;
            Log.i(TAG, "Start Survey - " + tns_survey.toString() + ", " + maxNumber);

            if (maxNumber != 0) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }



    /**
     * Slides the question and scroll views out to the right, swaps in the previous question when
     * the exit ends, then slides them in from the left; isAnimationRunning blocks repeat taps
     * until the slide-in ends.
     */
    private void animateLoadPrevQuestion() {
        if (isAnimationRunning) {
            return;
        }

        Animation exitAnimation = AnimationUtils.loadAnimation(TNSSurveyActivity.this, R.anim.slide_out_right);
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden before the swap; loadQuestion shows it again only if the new question is
                // already answered.
                continueButton.setVisibility(View.INVISIBLE);
                // If this reaches currentNumber 0, loadQuestion finishes the activity in the
                // middle of the animation.
                loadPrevQuestion();

                Animation enterAnimation = AnimationUtils.loadAnimation(TNSSurveyActivity.this, R.anim.slide_in_left);
                enterAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        isAnimationRunning = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                questionView.startAnimation(enterAnimation);
                scrolLView.startAnimation(enterAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        isAnimationRunning = true;
        questionView.startAnimation(exitAnimation);
        scrolLView.startAnimation(exitAnimation);
    }


    private void loadPrevQuestion() {
        loadQuestion(-1);
    }


    /**
     * Mirror of animateLoadPrevQuestion, sliding left; used for every forward step except from the
     * last question, which goes straight to the final screen.
     */
    private void animateLoadNextQuestion() {
        if (isAnimationRunning) {
            return;
        }

        Animation exitAnimation = AnimationUtils.loadAnimation(TNSSurveyActivity.this, R.anim.slide_out_left);
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                continueButton.setVisibility(View.INVISIBLE);
                loadNextQuestion();

                Animation enterAnimation = AnimationUtils.loadAnimation(TNSSurveyActivity.this, R.anim.slide_in_right);
                enterAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        isAnimationRunning = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                questionView.startAnimation(enterAnimation);
                scrolLView.startAnimation(enterAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        isAnimationRunning = true;
        questionView.startAnimation(exitAnimation);
        scrolLView.startAnimation(exitAnimation);
    }


    private void loadNextQuestion() {
        loadQuestion(1);
    }



    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so SurveysUpdatedEvents posted while stopped
        // never reach this activity.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }




    /**
     * Central navigation step. It moves currentNumber by numberDirection (+1 or -1), saves
     * position and answers, then either finishes (below 1), shows the question, or opens the final
     * screen (above maxNumber). A question that fails its condition or has fewer than two choices
     * is skipped by calling itself again in the same direction, so skips chain until a showable
     * question or one of the two ends is reached.
     */
    private void loadQuestion(int numberDirection) {
        int temp = currentNumber;
        currentNumber = currentNumber + numberDirection;
        Log.i(TAG, "load Question: " + currentNumber + ", " + numberDirection + ", from " + temp);

        // Runs on every step, including skipped and final ones, so the controller always holds the
        // latest position and answer set.
        surveyController.updateSurvey(currentNumber, surveyController.buildAnswerSet());


        // True when currentNumber has dropped to 0, which means going back from the first
        // question.
        if (currentNumber - 1 < 0) {
            finish();
        } else if (currentNumber <= maxNumber) { // If within number of questions


            // The last question shows "done" instead of "next".
            if (currentNumber == maxNumber) {
                continueButton.setText(R.string.done);
            } else {
                continueButton.setText(R.string.next);
            }

            // Clears the previous question's widgets and lists so ids and exclusivity apply only
            // to the new choices.
            radioHolder.removeAllViews();
            checkBoxAnswerHolder.removeAllViews();
            tnsCheckBoxList.clear();
            radioButtons = new ArrayList<>();


            /*
                LOAD QUESTION!
             */
            currentQuestion = tns_survey.questions.get(currentNumber - 1);

            // Starts true, so a question with a condition is skipped unless a segment clears this.
            // It carries across segments: a positive match in any segment clears it, while a
            // segment with negatives clears it on entry and then decides it afresh.
            boolean skipQuestion = true;

            try {

                if (currentQuestion.condition != null && !currentQuestion.condition.equalsIgnoreCase("")) {

                    // Condition format: "question:answer,!answer-question:answer"; a leading '!' marks an answer that excludes this question
                    List<String> previousQuestion = Arrays.asList(currentQuestion.condition.split("-"));

                    for (int i = 0; i < previousQuestion.size(); i++) {
                        String tempString = previousQuestion.get(i);
                        int indexOfColon = tempString.indexOf(":");
                        // Segment before the colon is the 1-based number of an earlier question,
                        // e.g. "3:1,2" means show if question 3 has choice 1 or 2 selected.
                        int questionCondition = Integer.parseInt(tempString.substring(0, indexOfColon));
                        List<String> answerConditions = Arrays.asList(tempString.substring(indexOfColon + 1, tempString.length()).split(","));
                        List<String> negativeAnswerCondtions = new ArrayList<>();


                        for (String c : answerConditions) {
                            // Only a '!' in first position marks a negative; entries like "!2"
                            // stay in answerConditions too but can never equal a plain position.
                            if (c.indexOf('!') == 0) {
                                negativeAnswerCondtions.add(c.substring(1));
                            }
                        }

                        // With any negative present, the question shows by default unless a
                        // negative is selected or the referenced question has nothing selected.
                        if (negativeAnswerCondtions.size() != 0) {
                            skipQuestion = false;
                        }

                        TNSQuestionVO question = tns_survey.questions.get(questionCondition - 1);

                        boolean negativesNotAnswered = false;

                        // Trace for "3:!2": question 3 with only choice 1 selected keeps
                        // skipQuestion false and shows; with choice 2 selected it becomes true and
                        // skips; with nothing selected the check after the loop skips it.
                        for (int j = 0; j < question.answerChoices.size(); j++) {
                            if (question.answerChoices.get(j).isSelected == true) {
                                negativesNotAnswered = true;
                            }

                            if ((question.answerChoices.get(j).isSelected == true) && (answerConditions.contains(Integer.toString(question.answerChoices.get(j).position)))) {
                                skipQuestion = false;
                            }

                            if ((question.answerChoices.get(j).isSelected == true) && (negativeAnswerCondtions.contains(Integer.toString(question.answerChoices.get(j).position)))) {
                                skipQuestion = true;
                                // Leaves only the choice loop; later segments are still evaluated.
                                break;
                            }
                        }

                        if (negativeAnswerCondtions.size() != 0 && negativesNotAnswered == false) {
                            skipQuestion = true;
                        }
                    }

                    // Recursing in numberDirection skips the question going forward and going back
                    // alike.
                    if (skipQuestion) {
                        loadQuestion(numberDirection);
                        return;
                    }
                }

            } catch (Exception e) {
                Log.i(TAG, "Error Parsing Condition: " + e.getMessage());
            }

            // Question and answer texts are rendered as HTML.
            questionTV.setText(Html.fromHtml(currentQuestion.question));
            progressTV.setText(getResources().getString(R.string.question_number_progress, currentNumber, maxNumber));

            // The double cast avoids integer division, e.g. 3 of 10 gives 0.3 instead of 0.
            loadProgressImage((double) currentNumber / maxNumber);

            // Conditional logic
            ArrayList<TNSAnswerVO> answerChoices = new ArrayList<>();

            // A nonzero answer_condition is the 1-based number of an earlier question. Only
            // choices whose position matches a selected choice there are offered, in that earlier
            // question's order: if positions 4 and 1 were selected in that order, this question
            // offers its choices 4 then 1.
            if (currentQuestion.answer_condition != 0) {
                TNSQuestionVO question = tns_survey.questions.get(currentQuestion.answer_condition - 1);

                for (int i = 0; i < question.answerChoices.size(); i++) {
                    TNSAnswerVO tempAnswer = question.answerChoices.get(i);

                    if (tempAnswer.isSelected) {
                        for (int j = 0; j < currentQuestion.answerChoices.size(); j++) {
                            TNSAnswerVO toTest = currentQuestion.answerChoices.get(j);
                            if (toTest.position == tempAnswer.position) {
                                answerChoices.add(toTest);
                            }
                        }
                    }
                }
            } else {
                for (TNSAnswerVO answer : currentQuestion.answerChoices) {
                    answerChoices.add(answer);
                }
            }

            // Applies to every question, filtered or not: fewer than two choices means it is
            // skipped in the same direction.
            if (answerChoices.size() < 2) {
                loadQuestion(numberDirection);
                return;
            }

            // A question that was answered earlier (e.g. reached by going back) shows the continue
            // button at once.
            continueButton.setVisibility(currentQuestion.isAnswered ? View.VISIBLE : View.GONE);



            // Type 0 is single choice with radio buttons; any other value uses checkboxes.
            if (currentQuestion.question_type == 0) {
                radioAnswerHolder.setVisibility(View.VISIBLE);
                checkBoxAnswerHolder.setVisibility(View.GONE);

                addRadioButtons(answerChoices, radioHolder);
                holder = radioAnswerHolder;
            } else {
                /*
                    Loading checkboxes
                 */
                radioAnswerHolder.setVisibility(View.GONE);
                checkBoxAnswerHolder.setVisibility(View.VISIBLE);

                for (int i = 0; i < answerChoices.size(); i++) {
                    final TNSAnswerVO currentAnswer = answerChoices.get(i);

                    // Each row is bound to its TNSAnswerVO, so clicks write selection straight
                    // into the survey data.
                    final TNSCheckBox checkBox = new TNSCheckBox(TNSSurveyActivity.this);
                    checkBox.answerVO = currentAnswer;
                    checkBox.checkBox.setChecked(currentAnswer.isSelected);
                    checkBox.textView.setText(Html.fromHtml(currentAnswer.answer));
                    // The raw controller size, without the scale ratio that setTextSize adds.
                    checkBox.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.surveyController.getSurveyTextSize(this));
                    scaleView(checkBox.holder);

                    checkBox.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Shown on every click, even an uncheck; nextButtonPressed still
                            // blocks moving on until isAnswered is true.
                            continueButton.setVisibility(View.VISIBLE);
                            checkBox.answerVO.isSelected = checkBox.checkBox.isChecked();

                            // If this answer is choosen and reset_answer flag is selected on this checkbox, unselect all other checkboxes.
                            if ((checkBox.answerVO.resetAnswers == true) && (checkBox.answerVO.isSelected == true)) {
                                // A reset answer such as "none of the above" is exclusive:
                                // selecting it clears every other box, matched by position.
                                for (TNSCheckBox cb : tnsCheckBoxList) {
                                    if (checkBox.answerVO.position != cb.answerVO.position) {
                                        cb.answerVO.isSelected = false;
                                        cb.checkBox.setChecked(false);
                                    }
                                }
                            }

                            // If this is a normal answer, remove any "reset_criteria" answers if there are any !
                            else if (checkBox.answerVO.resetAnswers == false) {
                                for (TNSCheckBox cb : tnsCheckBoxList) {
                                    if (cb.answerVO.resetAnswers == true) {
                                        cb.answerVO.isSelected = false;
                                        cb.checkBox.setChecked(false);
                                    }
                                }
                            }

                            // If there are no answers selected, then bar user from continuing
                            currentQuestion.isAnswered = false;
                            // Checks only the choices offered on screen, which may be a filtered
                            // subset of the question's choices.
                            for (TNSAnswerVO answer : answerChoices) {
                                if (answer.isSelected == true) {
                                    currentQuestion.isAnswered = true;
                                    break;
                                }
                            }

                        }
                    });

                    checkBoxAnswerHolder.addView(checkBox.holder);
                    tnsCheckBoxList.add(checkBox);
                }

                holder = checkBoxAnswerHolder;
            }


        } else { // If this is the last question clicked, get ready to submit data and go back to previous page!
            // Reached on moving past the last question, whether by Next or because the remaining
            // questions were skipped.
            loadFinalScreen();
        }
    }





    /**
     * Title and message change only when showing; the progress bar is set on its own in both
     * cases, so hiding the overlay with showProgressBar false also hides the bar.
     */
    private void showProgressScreen(boolean show, String title, String message, boolean showProgressBar) {
        if (show) {
            progressScreen.setVisibility(View.VISIBLE);
            tvProgressTitle.setText(title);
            tvProgressMessage.setText(message);
        } else {
            progressScreen.setVisibility(View.GONE);
        }

        if (showProgressBar) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }


    /*
        The final screen is just the last Progress screen, with certain messages and
        gets loaded when the last question is submitted
     */
    private void loadFinalScreen() {
        // Cleared before each submission, so a retry that succeeds leaves OK closing the activity.
        submitDataAgain = false;
        boolean progressBarVisible = false;

        String title = getResources().getString(R.string.survey_completed_title),
                message = getResources().getString(R.string.survey_completed_message);
        progressOkButton.setText(R.string.ok);

        if (tns_survey.questions.get(tns_survey.questions.size() - 1).isAnswered == false) {
            title = getResources().getString(R.string.survey_exit_early_title);
            message = getResources().getString(R.string.survey_exit_early_message);

            if (tns_survey.lackOfCriteriaMessage != null) {
                message = tns_survey.lackOfCriteriaMessage;
            }
        } else {
            if (tns_survey.completedMessage != null) {
                message = tns_survey.completedMessage;
            }

            progressBarVisible = true;
        }

        continueButton.setVisibility(View.INVISIBLE);
        showProgressScreen(true, title, message, progressBarVisible);
        // Hidden until the submission callback decides what OK should do.
        progressOkButton.setVisibility(View.INVISIBLE);

        // Get the last location
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            surveyController.setUserLocation(lastLocation);
        }

        surveyController.surveyComplete(new SubmitSurveyCompleteCallback() {
            @Override
            public void done(ParseException error, ParseObject tns_survey_answerEntry) {
                progressBar.setVisibility(View.INVISIBLE);

                if (error == null) {
                    progressOkButton.setVisibility(View.VISIBLE);

                    // Other subscribers learn of the completed survey only after a successful
                    // save.
                    EventBus.getDefault().post(new SurveyCompletedEvent(tns_survey));
                } else { // IF there is an error, show different message prompt
                    submitDataAgain = true;
                    progressOkButton.setVisibility(View.VISIBLE);
                    tvProgressTitle.setText(R.string.error);
                    tvProgressMessage.setText(getString(R.string.error_submitting_survey_message, error.getLocalizedMessage()));
                    progressOkButton.setText(R.string.try_again);
                }
            }
        });



    }


    // Functions to Load ActionBar images
    private void loadProgressImage(double percentComplete) {
        // The controller maps the completed fraction to a drawable; the image, hidden in setUpUI,
        // becomes visible with the first question.
        Drawable img = surveyController.getProgressImage(percentComplete);
        progressImage.setImageDrawable(img);
        progressImage.setVisibility(View.VISIBLE);
    }


    /**
     * Builds one vertical inner RadioGroup (the row loop runs once, with row 0) inside rdbGroup.
     * Each button's id is 1..n and its tag is the answer position. A click writes the selection
     * into answerArray, marks the question answered, unchecks the other buttons by id and advances
     * after 500 ms.
     */
    public void addRadioButtons(final ArrayList<TNSAnswerVO> answerArray, RadioGroup rdbGroup) {
        for (int row = 0; row < 1; row++) {
            RadioGroup ll = new RadioGroup(this);
            ll.setOrientation(RadioGroup.VERTICAL);

            for (int i = 0; i < answerArray.size(); i++) {

                final AppCompatRadioButton rdbtn = new AppCompatRadioButton(this);
                // With row 0 this is i + 1, so ids run 1..n and are unique within the current
                // question because radioHolder is cleared on each load.
                rdbtn.setId((row * 1) + i + 1);
                rdbtn.setTag(answerArray.get(i).position);
                rdbtn.setTextColor(getResources().getColor(R.color.white));

                rdbtn.setSupportButtonTintList(colorStateList);
                rdbtn.setText(Html.fromHtml(answerArray.get(i).answer));
                rdbtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, surveyController.getSurveyTextSize(this));
                rdbtn.setChecked(answerArray.get(i).isSelected);
                rdbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int tag = (int) rdbtn.getTag();

                        for (TNSAnswerVO ans : answerArray) {
                            // Selection is by position, so exactly the clicked choice stays
                            // selected in the offered list.
                            ans.isSelected = (tag == ans.position);
                        }

                        currentQuestion.isAnswered = true;

                        clearAllRadioButtons(v.getId());

                        // Advances automatically after 500 ms. This is ignored if a slide
                        // animation is already running or the final screen is shown.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // From the last question this opens the final screen directly,
                                // without an animation.
                                nextButtonPressed();
                            }
                        }, 500);
                    }
                });
                radioButtons.add(rdbtn);
                ll.addView(rdbtn);

                rdbtn.setPadding(0, 10, 0, 10);
                scaleView(rdbtn);
            }
            rdbGroup.addView(ll);
        }
    }


    /**
     * Unchecks every radio button of the current question except the one with the given id.
     */
    private void clearAllRadioButtons(int buttonId) {
        for (int i = 0; i < radioButtons.size(); i++) {
            if (radioButtons.get(i).getId() != buttonId) {
                radioButtons.get(i).setChecked(false);
            }
        }
    }


    /**
     * Delivered on the main thread while the activity is started; it loads the survey if it has
     * not been loaded yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSurveysUpdatedEvent(SurveysUpdatedEvent surveyUpdatedEvent) {
        Log.i(TAG, "Surveys Updated");

        if (!loadedSurvey)
            loadSurvey();
    }



    /**
     * The scroll view calls this when its bottom is reached; the activity does nothing with it.
     */
    @Override
    public void onBottomReached() {
    }
}
