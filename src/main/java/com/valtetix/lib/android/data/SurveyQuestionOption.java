/*
 * Fixed answer choice for a survey question: an id, an order value and the option text, all set at
 * construction and exposed only through getters.
 */
package com.valtetix.lib.android.data;

public class SurveyQuestionOption {
    private int id;
    private int order;
    private String option;

    public SurveyQuestionOption(int id, int order, String option) {
        this.id = id;
        this.order = order;
        this.option = option;
    }

    public int getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public String getOption() {
        return option;
    }
}
