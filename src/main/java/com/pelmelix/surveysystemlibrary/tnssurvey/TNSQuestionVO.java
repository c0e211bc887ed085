package com.pelmelix.surveysystemlibrary.tnssurvey;

import java.util.ArrayList;

/**
 * A question of a survey, from a TNSSurveyQuestions row. condition and answer_condition name
 * earlier questions by their 1-based number.
 */
public class TNSQuestionVO {
    public int question_number;
    public String question;
    public int question_type;
    public int number_of_answers;
    public boolean randomize;
    public int answer_condition;
    public String condition;
    public String resetAnswerPositions;
    public String fixedAnswerPositions;
    public boolean isAnswered = false;
    public ArrayList<TNSAnswerVO> answerChoices = new ArrayList<TNSAnswerVO>();
}
