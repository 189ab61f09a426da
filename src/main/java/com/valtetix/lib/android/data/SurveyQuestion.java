/*
 * Describes one survey question by id, type code, order value and text. Its answer options are
 * collected in a list that starts empty and grows through addOption.
 */
package com.valtetix.lib.android.data;

import java.util.ArrayList;

public class SurveyQuestion {
    /**
     * Type codes for typeId, naming how the question is answered. The constructor does not check
     * that typeId is one of them.
     */
    public static final int TEXT_BOX = 1;
    public static final int TEXT_AREA = 2;
    public static final int RADIO = 3;
    public static final int CHECKBOX = 4;
    public static final int SLIDER=5;
    public static final int DROPDOWN=6;

    private int id;
    private int typeId;
    private int order;
    private String question;
    private ArrayList<SurveyQuestionOption> options;

    public SurveyQuestion(int id, int typeId, int order, String question) {
        this.id = id;
        this.typeId = typeId;
        this.order = order;
        this.question = question;
        this.options = new ArrayList<SurveyQuestionOption>();
    }

    /**
     * Returns the field itself, so callers that add to or remove from this list change this
     * question's options.
     */
    public ArrayList<SurveyQuestionOption> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<SurveyQuestionOption> options) {
        this.options = options;
    }

    public int getId() {
        return id;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getOrder() {
        return order;
    }

    public String getQuestion() {
        return question;
    }

    public void addOption(SurveyQuestionOption o) {
        options.add(o);
    }
}
