/*
 * Plain holder for one stored survey: a key, the survey text, a trigger count and one of the
 * status codes below. The constructor sets all four fields, and setters can change each of them
 * later.
 */
package com.valtetix.lib.android.data;

public class Survey {
    /**
     * Status codes kept in the survey_form status column. A new survey is saved as NEW unless a
     * reset keeps BLOCKED.
     */
    public static final int NEW=0;
    public static final int COMPLETED=1;
    public static final int BLOCKED=2;
    public static final int DISABLED=3;

    private String surveyKey;
    private String survey;
    private int triggerCount;
    private int status;

    public Survey(String surveyKey, String survey, int triggerCount, int status) {
        this.surveyKey = surveyKey;
        this.survey = survey;
        this.triggerCount = triggerCount;
        this.status = status;
    }

    public String getSurveyKey() {
        return surveyKey;
    }

    public void setSurveyKey(String surveyKey) {
        this.surveyKey = surveyKey;
    }

    public String getSurvey() {
        return survey;
    }

    public void setSurvey(String survey) {
        this.survey = survey;
    }

    public int getTriggerCount() {
        return triggerCount;
    }

    public void setTriggerCount(int triggerCount) {
        this.triggerCount = triggerCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
