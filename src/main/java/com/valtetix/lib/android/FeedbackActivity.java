package com.valtetix.lib.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtetix.lib.android.db.ValteTixDb;
import com.valtetix.lib.android.service.TransferService;
import com.valtetix.lib.android.util.Logger;
import com.valtetix.lib.android.util.UtilStr;

import java.util.Date;

/**
 * The <code>FeedbackActivity</code> renders a form that enables the user to provide feedback
 * to the application.
 * 
 * The form is configured by default with the following feedback types:
 * - Comment
 * - Question
 * - Bug Report
 * 
 * Alternative feedback types can be specified by passing in a String[] using the intent key "FeedbackTypes"
 * 
 * E.g. 
 * Intent intent = new Intent(ctx, FeedbackActivity.class);
 * intent.putExtra("FeedbackTypes", new String[]{"Feedback","Missing Feature","Bug","UI","General","Other"});
 * startActivity(intent);
 * 
 */
public class FeedbackActivity extends Activity {
	
	private static final String CLASS_NAME = FeedbackActivity.class.getName();
	
	/**
	 * Dialog id passed to showDialog() and matched in onCreateDialog(); any further dialog needs a
	 * different value.
	 */
	private static final int FEEDBACK_THANKS_DIALOG = 1;
	
	private String title;
	
	private String description;
	
	private String thankMessage;
	
	private String typeLabel;
	
	private String typeHint;
	
	private String messageLabel;
	
	private String messageHint;
	
	private String contactLabel;
	
	private String emailHint;

	private String[] feedbackTypes;
	
	private ValteTixDb moDb;
	
	private ScrollView parentLayout;
	private Spinner feedbackTypeField;
	private EditText feedbackMessageField;
	private CheckBox contactField; 
	private EditText emailField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(CLASS_NAME,"onCreate()");
		parentLayout = new ScrollView(this);
		setContentView(parentLayout, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		
		title = "Feedback Form";
		description = "Use the form below to provide feedback.";
		thankMessage = "Thank you for your feedback.";
		typeLabel = "Feedback Type:";
		typeHint = "Enter feedback type...";
		messageLabel = "Feedback Message:";
		messageHint = "Your message";
		contactLabel = "Please contact me";
		emailHint = "Your email address";
		feedbackTypes = new String[]{"Comment","Question","Bug Report"};

		// override default feedback types
		Intent intent = getIntent();
		// Only a non-null, non-empty array replaces the defaults, so an empty array still gives
		// the three default types. The key must match ValteTixLib.FEEDBACK_TYPES_KEY.
		if (intent.hasExtra("FeedbackTypes")) {
			Logger.d(CLASS_NAME,"add feedback types");
			String[] types = intent.getStringArrayExtra("FeedbackTypes");
			if (types != null && types.length > 0) {
				feedbackTypes = types;
			}
		}
		
		// layoutForm() reads feedbackTypes and all the label strings, so it must run after they
		// are assigned above.
		layoutForm();
		
		// open database for saving messages
		moDb = new ValteTixDb(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	/**
	 * Create a dialog for displaying a thank you message on successful feedback submission.
	 */
	protected Dialog onCreateDialog(int id) {
	    // Any id other than FEEDBACK_THANKS_DIALOG returns null, and no dialog is shown.
	    Dialog dialog = null;
	    switch(id) {
	    case FEEDBACK_THANKS_DIALOG:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        // The dialog cannot be dismissed with back, so OK is the only way out, and it also
	        // finishes the activity.
	        builder.setMessage(thankMessage)
	               .setCancelable(false)
	               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        // close the feedback form if user clicks ok
		   					FeedbackActivity.this.finish();
	                   }
	               });
	        dialog = builder.create();
	        break;
	    default:
	        dialog = null;
	        break;
	    }
	    return dialog;
	}

	private void layoutForm() {
		Logger.d(CLASS_NAME,"layoutForm()");

		/*
		 * Create reusable layout params that enable the different views to be
		 * positioned consistently.
		 */
		LayoutParams layoutParamsWC = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams layoutParamsFF = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		LayoutParams layoutQuestionProperties = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// This one params object is shared by every label, the checkbox and the buttons, so
		// changing the margin here moves all of them.
		layoutQuestionProperties.topMargin = 10;
		LayoutParams layoutAnswerProperties = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		/*
		 * Create a main ViewLayout (Vertical orientation) that will contain all
		 * of the different layouts used for the screen.
		 */
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(layoutParamsFF);

		// the id for the first view created
		int elementID = 1;

		
		/*
		 * Create the layout for displaying the title.
		 */
		TextView feedbackTitle = new TextView(this);
		feedbackTitle.setText(title);
		// Ids start at 1 and go up by one per view in the order added: title 1, description 2,
		// type label 3, spinner 4, message label 5, message 6, checkbox 7, email 8, submit 9,
		// cancel 10, powered-by 11.
		feedbackTitle.setId(elementID);
		feedbackTitle.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams layoutTitle = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutTitle.bottomMargin = 10;
		mainLayout.addView(feedbackTitle, layoutTitle);
		elementID++;
		
		/*
		 * Create the layout for displaying the description.
		 */
		TextView feedbackDescription = new TextView(this);
		feedbackDescription.setText(description);
		feedbackDescription.setId(elementID);
		mainLayout.addView(feedbackDescription, layoutParamsWC);
		elementID++;
		
		/*
		 * Create the layout for the feedback type question and dropdown answer.
		 */
		TextView feedbackTypeTitle = new TextView(this);
		feedbackTypeTitle.setText(typeLabel);
		feedbackTypeTitle.setId(elementID);
		mainLayout.addView(feedbackTypeTitle, layoutQuestionProperties);
		elementID++;

		// set the dropdown values given the values that are passed in
		feedbackTypeField = new Spinner(this);
		feedbackTypeField.setPrompt(typeHint);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		feedbackTypeField.setAdapter(adapter);
		// Types appear in array order, and the first one is selected until the user picks another.
		// feedbackTypes is never empty here, so the spinner always has a selection.
		for (String type: feedbackTypes) {
			adapter.add(type);
		}
		// add dropdown view to main layout
		feedbackTypeField.setId(elementID);
		mainLayout.addView(feedbackTypeField, layoutAnswerProperties);
		elementID++;

		/*
		 * Create layout for the feedback message EditText.
		 */
		TextView feedbackMessageTitle = new TextView(this);
		feedbackMessageTitle.setText(messageLabel);
		feedbackMessageTitle.setId(elementID);
		mainLayout.addView(feedbackMessageTitle, layoutQuestionProperties);
		elementID++;

		feedbackMessageField = new EditText(this);
		feedbackMessageField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// Five visible lines, with top gravity so typing starts at the top of the box rather than
		// its middle.
		feedbackMessageField.setLines(5);
		feedbackMessageField.setHint(messageHint);	
		feedbackMessageField.setId(elementID);
		feedbackMessageField.setGravity(Gravity.TOP);	
		// add answer view to main layout
		mainLayout.addView(feedbackMessageField, layoutAnswerProperties);
		elementID++;

		/*
		 * Create layout so users can agree to be contacted
		 */
		contactField = new CheckBox(this);
		contactField.setText(contactLabel);
		contactField.setId(elementID);
		contactField.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				toggleEmail(v);
			}
		});
		mainLayout.addView(contactField, layoutQuestionProperties);

		elementID++;
		emailField = new EditText(this);
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailField.setHint(emailHint);	
		emailField.setId(elementID);
		// Hidden until the contact checkbox is ticked; toggleEmail() and clearForm() switch it.
		emailField.setVisibility(View.GONE);
		// add answer view to main layout
		mainLayout.addView(emailField, layoutAnswerProperties);
		elementID++;

		
		/*
		 * Create the layout for the submit button and add an onClick event.
		 */
		Button submitFeedbackButton = new Button(this);
		submitFeedbackButton.setText("Submit");
		submitFeedbackButton.setId(elementID);
		submitFeedbackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				processFeedback(v);
			}
		});
		mainLayout.addView(submitFeedbackButton, layoutQuestionProperties);
		elementID++;

		/*
		 * Create the layout for the cancel button and add an onClick event.
		 */
		Button cancelFeedbackButton = new Button(this);
		cancelFeedbackButton.setText("Cancel");
		cancelFeedbackButton.setId(elementID);
		cancelFeedbackButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cancelFeedback(v);
			}
		});
		mainLayout.addView(cancelFeedbackButton, layoutQuestionProperties);
		elementID++;

		/*
		 * Create the layout for the "powered by" link.
		 */
		TextView poweredBy = new TextView(this);
		poweredBy.setText("Powered by Survelo (www.survelo.example)");
		// Turns the web address in the text into a tappable link.
		Linkify.addLinks(poweredBy, Linkify.ALL);
		poweredBy.setId(elementID);
		mainLayout.addView(poweredBy, layoutQuestionProperties);

		/*
		 * Finally add the main layout to the parent view and show the user
		 * the layout that we've created.
		 */
		parentLayout.addView(mainLayout);
	}

	/**
	 * Hide or show the email field depending on whether user clicks or unclicks 
	 * the 'Please contact me' checkbox.
	 * 
	 * @param contactCheckbox
	 */
	public void toggleEmail(View contactCheckbox) {
		Logger.d(CLASS_NAME,"toggleEmail()");
		// Reads the checkbox field directly, so the passed view is not used.
		if (contactField.isChecked()) {
			emailField.setVisibility(View.VISIBLE);
		} else {
			emailField.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Process the feedback data that was entered by the user, store it as a
	 * JSON message for later transfer and thank the user.
	 * 
	 * @param submitButton - Reference to button that was clicked by the user
	 */
	public void processFeedback(View submitButton) {
		Logger.d(CLASS_NAME,"processFeedback");
		// The adapter holds only the Strings from feedbackTypes, so this cast holds.
		String feedbackType = UtilStr.makeJsonSafe((String) feedbackTypeField.getSelectedItem());
		// Type, message and email are escaped because saveFeedback() places them inside JSON string
		// quotes.
		String feedbackMessage = UtilStr.makeJsonSafe(feedbackMessageField.getText().toString());
		String email = UtilStr.makeJsonSafe(emailField.getText().toString());
		// Stored as the text "true" or "false" in the "cc" field, not as a JSON boolean.
		String contact = "false";
		if (contactField.isChecked()) {
			contact = "true";
		}
		// Saving runs before the service is started so the new message is already stored when the
		// transfer service looks for pending messages. Save errors are swallowed, so the form is
		// still cleared and thanked.
		saveFeedback(feedbackType,feedbackMessage,contact,email);
		notifyService();
		clearForm();
		showThanks();
	}
	
	/**
	 * Clear the feedback form after data has been saved.
	 */
    private void clearForm() {
		// The type spinner keeps its current selection; only the text fields and checkbox reset.
		feedbackMessageField.setText("");
		emailField.setText("");
		contactField.setChecked(false);
		emailField.setVisibility(View.GONE);
		
	}

	private void saveFeedback(String type, String message, String contactMe, String email) {
		Logger.d(CLASS_NAME,"saveFeedback(" + type + "," + message
				+ "," + contactMe + "," + email + ")");
		
		// Milliseconds since the epoch, written as a quoted string in "dt".
		long feedBackDate = new Date().getTime();
		
		// Any exception is only logged; the caller still clears the form and shows thanks.
		try {
			// get database handler and open
			moDb.open();

			// data that will be required to process the events
			String applicationKey = moDb.getAppParam("app_key");
			String accountKey = moDb.getAppParam("account_key");
			String appVersion = moDb.getAppParam("app_version");
			String uniqueID = moDb.getAppParam("unique_id");
			String device = Build.MODEL;
			String os = "Android";
			String operator = "";
			String network = "";
			String openCount = moDb.getAppParam("open_count");
			String installDate = moDb.getAppParam("install_date");

			// package up the data for saving		
			StringBuffer data = new StringBuffer("{");
			data.append("\"sdk\":\"").append(ValteTixLib.getVersion()).append("\",");
			data.append("\"ak\":\"").append(applicationKey).append("\",");
			data.append("\"ack\":\"").append(accountKey).append("\",");
			data.append("\"av\":\"").append(appVersion).append("\",");
			data.append("\"uid\":\"").append(uniqueID).append("\",");
			data.append("\"d\":\"").append(device).append("\",");
			data.append("\"os\":\"").append(os).append("\",");
			data.append("\"op\":\"").append(operator).append("\",");
			data.append("\"n\":\"").append(network).append("\",");
			data.append("\"dt\":\"").append(feedBackDate).append("\",");
			data.append("\"ft\":\"").append(type).append("\",");
			data.append("\"fc\":\"").append(message).append("\",");
			data.append("\"cc\":\"").append(contactMe).append("\",");
			data.append("\"e\":\"").append(email).append("\",");
			data.append("\"oc\":\"").append(openCount).append("\",");
			// The last field has no trailing comma so the object stays valid JSON.
			data.append("\"id\":\"").append(installDate).append("\"");
			// end of data section
			data.append("}");

			// save payload for later transfer (message type 1 = feedback)
			moDb.saveTransferMessage(1,data.toString());

			// close db
			moDb.close();
		} catch (Exception e) {
			Logger.e(CLASS_NAME,"error saving feedback",e);
		}
	}

	private void notifyService() {
		Logger.d(CLASS_NAME,"notifyService");
		// The service is started from the application context, not from this activity.
		Context appCtx = getApplicationContext();
		Intent intent = new Intent(appCtx, TransferService.class);
		appCtx.startService(intent);
	}
	
	/**
	 * Thank the user via a dialog for submitting feedback
	 */
	private void showThanks() {
		Logger.d(CLASS_NAME,"showThanks");
		// showDialog() calls onCreateDialog() with this id the first time, then reuses the same
		// dialog.
		showDialog(FEEDBACK_THANKS_DIALOG);
	}

	/**
	 * Closes the feedback activity because the user no longer wants to
	 * provide feedback.
	 * 
	 * @param cancelButton - unused argument
	 */
	public void cancelFeedback(View cancelButton) {
		Logger.d(CLASS_NAME,"cancelFeedback");
		finish();
	}


}
