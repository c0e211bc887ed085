package com.pelmelix.surveysystemlibrary.tnssurvey;

/**
 * An answer choice of a question; position is its 1-based number in the question's row.
 */
public class TNSAnswerVO {
    public String answer;
    public int position;
    public boolean isSelected = false;
    /** Choosing this answer clears the question's other answers. */
    public boolean resetAnswers = false;
}
