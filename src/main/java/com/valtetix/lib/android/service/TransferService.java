/*
 * Background worker that, when a network is up, first drains the local message queue to the
 * feedback or survey endpoint, then asks the server whether the stored survey is current.
 * IntentService handles intents one at a time on a worker thread. Each step opens the database
 * before its work and closes it after. Queued messages go out oldest first and are deleted once
 * any reply is read. A connection error stops the run and leaves the rest of the queue for a later
 * intent. The survey reply can replace the stored survey, mark it disabled, or turn surveys off
 * through the enable_survey param.
 */
package com.valtetix.lib.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valtetix.lib.android.data.Survey;
import com.valtetix.lib.android.data.TransferMessage;
import com.valtetix.lib.android.db.ValteTixDb;
import com.valtetix.lib.android.util.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class TransferService extends IntentService {

    private static final String CLASS_NAME = TransferService.class.getName();

    /**
     * Outcomes of sendMessage. Success and bad-message both lead to the message being deleted;
     * only a connection error stops the send loop.
     */
    private static final int SEND_SUCCESS = 1;
    private static final int BAD_MESSAGE_ERROR = 2;
    private static final int SEND_CONNECTION_ERROR = 3;
    private static final String FEEDBACK_SERVER = "https://api.feedbackhost.example/app_service/feedback";
    private static final String SURVEY_SERVER = "https://api.feedbackhost.example/app_service/survey";
    private static final String UPDATE_SURVEY_SERVER = "https://api.feedbackhost.example/app_service/updatesurvey";

    /**
     * Created in onCreate, then opened and closed by each step, so one instance serves every
     * intent.
     */
    private ValteTixDb moDb;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(CLASS_NAME, "onCreate()");
        moDb = new ValteTixDb(this);
    }

    public TransferService() {
        super("TransferService");
        Logger.d(CLASS_NAME, "constructor()");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.d(CLASS_NAME, "onHandleIntent()");
        // Without a network both steps are skipped and the queue waits for a later intent.
        if (isInternetAvailable()) {
            // Messages go out before the survey check. sendTransferMessages catches its own
            // errors, so a failed send does not stop the survey request.
            sendTransferMessages();
            getNewSurvey();
        }
    }

    private synchronized void sendTransferMessages() {
        Logger.d(CLASS_NAME, "sendTransferMessages()");
        try {
            boolean sendMessages=true;
            int status;
            moDb.open();
            // The count is checked again on each pass because every success or bad-message result
            // deletes the head row, letting the next query return the following message.
            while (sendMessages && moDb.hasMoreTransferMessages()) {
                TransferMessage msg = moDb.getNextTransferMessage();
                status = sendMessage(msg);
                if (status == SEND_SUCCESS)
                    moDb.deleteTransferMessage(msg.getId());
                else if (status == BAD_MESSAGE_ERROR) {
                    // A null message means the head row could not be read and there is no id to
                    // delete, so the loop stops instead of fetching the same row forever.
                    if (msg != null)
                        moDb.deleteTransferMessage(msg.getId());
                    else
                        sendMessages = false;
                } else
                    sendMessages = false;
            }
            moDb.close();
        } catch (Exception e) {
            Logger.e(CLASS_NAME, "error sending transfer message", e);
        }
    }

    private synchronized void getNewSurvey() {
        Logger.d(CLASS_NAME, "getNewSurvey()");
        try {
            moDb.open();

            // Surveys count as enabled unless enable_survey is exactly "false"; a missing param
            // means enabled.
            boolean isSurveyEnabled = true;
            String surveyEnableStatus = moDb.getAppParam("enable_survey");
            if(surveyEnableStatus!=null) {
                if(surveyEnableStatus.equals("false"))
                    isSurveyEnabled=false;
            }

            if(isSurveyEnabled) {
                String accountKey = moDb.getAppParam("account_key");
                String appKey = moDb.getAppParam("app_key");
                // With no stored survey, the request carries an empty survey_key and NEW is taken
                // as the current status.
                String surveyKey = "";
                int currentStatusID= Survey.NEW;
                Survey survey = moDb.getCurrentSurvey();
                if (survey != null) {
                    surveyKey = survey.getSurveyKey();
                    currentStatusID = survey.getStatus();
                }

                URL url = new URL(UPDATE_SURVEY_SERVER);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

                conn.setDoOutput(true);
                conn.setDoInput(true);

                StringBuffer params = new StringBuffer();
                params.append("account_key=").append(accountKey);
                params.append("&app_key=").append(appKey);
                params.append("&survey_key=").append(surveyKey);

                // the account and app keys are left out of the log
                Logger.d(CLASS_NAME, "survey_key=" + surveyKey);
                OutputStreamWriter out = new OutputStreamWriter(new BufferedOutputStream(conn
                        .getOutputStream()));
                out.write(params.toString());
                out.close();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                StringBuffer response = new StringBuffer();
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
                in.close();
                // The reply is JSON. "current" leaves everything unchanged, "new" stores the whole
                // reply text as the survey, and "disable" or "disable_all" mark the stored survey
                // DISABLED.
                JSONObject json = new JSONObject(response.toString());
                if(json.has("status")) {
                    String status = json.getString("status");
                    if(status.equals("current")) {
                        //ignore, survey is up to date
                    } else if(status.equals("new")) {
                        // ot gives the trigger count and sk the new key. If either is missing,
                        // getInt or getString throws, and the catch below skips the save.
                        int triggerCount = json.getInt("ot");
                        surveyKey = json.getString("sk");
                        int statusID=Survey.NEW;
                        if(json.has("rs")) {  //reset survey
                            int reset = json.getInt("rs");
                            // A reset value equal to NEW keeps BLOCKED only when the stored survey
                            // was BLOCKED. For example, rs=0 with stored status 2 saves the new
                            // survey as 2; every other case saves it as 0.
                            if(reset==Survey.NEW && currentStatusID==Survey.BLOCKED)
                                statusID = Survey.BLOCKED;
                        }
                        moDb.setAppParam("survey_count", "0");
                        // saveSurvey replaces any stored survey, and the saved text is the full
                        // JSON reply, not a single field.
                        moDb.saveSurvey(surveyKey, response.toString(), triggerCount, statusID);
                    } else if(status.equals("disable")) {
                        // Uses the key sent in the request, so with no stored survey this update
                        // touches no row.
                        moDb.updateSurveyStatus(surveyKey, Survey.DISABLED);
                    } else if(status.equals("disable_all")) {
                        moDb.updateSurveyStatus(surveyKey, Survey.DISABLED);
                        // Also stores enable_survey=false, so later runs skip the survey request
                        // until that param changes.
                        moDb.setAppParam("enable_survey", "false");
                    }
                }
            }
            moDb.close();
        } catch (Exception e) {
            Logger.e(CLASS_NAME, "error getting new survey", e);
            // Closes here as well, because the close at the end of the try is skipped when an
            // exception is thrown.
            moDb.close();
        }
    }

    private synchronized int sendMessage(TransferMessage msg) {
        int status;

        if (msg == null) {
            Logger.d(CLASS_NAME, "sendMessage(null)");
            status = BAD_MESSAGE_ERROR;
        } else {
            Logger.d(CLASS_NAME,
                    "sendMessage(" + msg.getType() + "," + msg.getMessage() + ")");
            String server;
            String paramName;
            HttpURLConnection conn = null;
            try {
                // type 2 marks survey answers, everything else is feedback
                if (msg.getType() == 2) {
                    server = SURVEY_SERVER;
                    paramName = "survey";
                } else {
                    server = FEEDBACK_SERVER;
                    paramName = "feedback";
                }

                URL url = new URL(server);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStreamWriter out = new OutputStreamWriter(new BufferedOutputStream(conn
                        .getOutputStream()));
                // The message is URL-encoded as UTF-8 under one form field named for its kind.
                out.write(paramName + "=" + URLEncoder.encode(msg.getMessage(), "UTF-8"));
                out.close();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));

                StringBuffer response = new StringBuffer();
                String line;
                while ((line = in.readLine()) != null) {
                    response.append(line);
                }
                in.close();

                // Any completed reply leads to deletion. A body containing "ok" is success and
                // anything else is bad-message; for example, a body of "error" gives 2.
                status = response.toString().contains("ok") ? SEND_SUCCESS : BAD_MESSAGE_ERROR;
            } catch (Exception e) {
                Logger.e(CLASS_NAME, "error sending message", e);
                // HttpURLConnection's getInputStream throws on HTTP error status codes, so those
                // count as connection errors here along with network failures.
                status = SEND_CONNECTION_ERROR;
            } finally {
                // Disconnects whether or not the send failed; conn stays null if opening the URL
                // failed.
                if (conn != null)
                    conn.disconnect();
            }
        }

        return status;
    }

    public boolean isInternetAvailable() {
        Logger.d(CLASS_NAME, "isInternetAvailable()");
        boolean status = false;
        try {
            // Returns true only when an active network exists and is connected. A missing service
            // or any exception yields false.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                if (cm.getActiveNetworkInfo() != null)
                    status = cm.getActiveNetworkInfo().isConnected();
            }
        } catch (Exception e) {
            Logger.e(CLASS_NAME, "error getting connection", e);
        }
        return status;
    }
}
