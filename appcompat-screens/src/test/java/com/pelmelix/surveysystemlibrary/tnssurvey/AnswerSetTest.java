/*
 * Tests the controller's answer-set string, in which questions are separated by commas and the
 * chosen positions within a question by "|". The survey helper builds questions whose choices are
 * listed in descending position order, so the output shows that the positions come out sorted
 * rather than in list order.
 */
package com.pelmelix.surveysystemlibrary.tnssurvey;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnswerSetTest {

    private static TNSSurveyVO survey(int... answersPerQuestion) {
        TNSSurveyVO survey = new TNSSurveyVO();
        for (int count : answersPerQuestion) {
            TNSQuestionVO question = new TNSQuestionVO();
            // Positions stay with their answers when the choices are shuffled.
            for (int position = count; position >= 1; position--) {
                TNSAnswerVO answer = new TNSAnswerVO();
                answer.position = position;
                question.answerChoices.add(answer);
            }
            survey.questions.add(question);
        }
        return survey;
    }

    @Test
    public void answerSetListsSortedPositionsPerQuestionAndLoadsBack() {
        // The controller is a singleton; the test replaces its survey directly and does not load
        // one.
        TNSSurveyController controller = TNSSurveyController.getInstance(RuntimeEnvironment.getApplication());
        controller.tns_survey = survey(3, 2, 4);
        controller.tns_survey.savedAnswerSet = "3|1,,2";
        // For questions with 3, 2 and 4 choices, "3|1,,2" picks positions 3 and 1, nothing for the
        // second question, and position 2; rebuilding sorts the first group to give "1|3,,2".
        controller.loadAnswerSet(controller.tns_survey);
        assertTrue(controller.tns_survey.questions.get(0).isAnswered);
        assertFalse(controller.tns_survey.questions.get(1).isAnswered);
        assertEquals("1|3,,2", controller.buildAnswerSet());

        // A saved set longer than the survey, or with empty picks, loads what fits.
        controller.tns_survey = survey(2);
        controller.tns_survey.savedAnswerSet = "2||,1,1";
        // Only one question exists, so the fields after the first are dropped, and the empty picks
        // in "2||" are ignored, leaving "2".
        controller.loadAnswerSet(controller.tns_survey);
        assertEquals("2", controller.buildAnswerSet());
    }
}
