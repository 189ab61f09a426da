/*
 * Shows the stored current survey as a scrolling form and records the user's response. onCreate
 * reads the survey from the database, parses its JSON questions and options, sorts the questions
 * by order and hands them to layoutForm. layoutForm builds one label and one answer view per
 * question and keeps each answer view at the same index as its question. processSurvey walks both
 * lists together, turns each view's state into answer objects, queues them as one message and
 * starts the transfer service; cancelSurvey only changes the survey's status. The database is
 * opened and closed around each use rather than held open.
 */
package com.valtetix.lib.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtetix.lib.android.data.Survey;
import com.valtetix.lib.android.data.SurveyQuestion;
import com.valtetix.lib.android.data.SurveyQuestionOption;
import com.valtetix.lib.android.db.ValteTixDb;
import com.valtetix.lib.android.service.TransferService;
import com.valtetix.lib.android.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The <code>SurveyActivity</code> renders the current survey stored by the transfer service.
 * 
 * The stored survey is the server's whole JSON reply; its questions are held under "questions":
 * [{"id":1,"type":3,"order":1,"text":"...","options":[{"id":1,"order":1,"text":"..."}]}]
 * where type is one of the SurveyQuestion type codes.
 * 
 * Submit queues the answers (message type 2) and marks the survey COMPLETED, Cancel marks it
 * BLOCKED so it is not offered again.
 */
public class SurveyActivity extends Activity {
	
	/**
	 * Tag passed to every Logger call of this class.
	 */
	private static final String CLASS_NAME = SurveyActivity.class.getName();
	
	private String title;
	
	private String thankMessage;
	
	/**
	 * Created in onCreate; processSurvey and cancelSurvey reopen it for their writes.
	 */
	private ValteTixDb moDb;
	
	/**
	 * Kept for its survey key, which both buttons use to update the status. If reading fails,
	 * onCreate finishes before the buttons exist.
	 */
	private Survey survey;
	
	/**
	 * Filled once in onCreate and sorted before layoutForm runs, so the form and the answers
	 * follow the sorted order.
	 */
	private ArrayList<SurveyQuestion> questions = new ArrayList<SurveyQuestion>();
	
	// the answer view of each question, in the same order as questions
	private ArrayList<View> answerFields = new ArrayList<View>();
	
	/**
	 * layoutForm adds the vertical form as its only child, which lets a long survey scroll.
	 */
	private ScrollView parentLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(CLASS_NAME,"onCreate()");
		parentLayout = new ScrollView(this);
		setContentView(parentLayout, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		
		title = "Survey";
		thankMessage = "Thank you for completing the survey.";
		
		// read the current survey and build its questions
		moDb = new ValteTixDb(this);
		// Any failure here ends the activity before any view is built: a missing current survey, a
		// missing questions array, or a question without id, type or text.
		try {
			moDb.open();
			survey = moDb.getCurrentSurvey();
			moDb.close();
			JSONArray qs = new JSONObject(survey.getSurvey()).getJSONArray("questions");
			for (int i = 0; i < qs.length(); i++) {
				JSONObject q = qs.getJSONObject(i);
				// A question without order falls back to its array index, so the question at
				// position 2 gets order 2.
				SurveyQuestion question = new SurveyQuestion(q.getInt("id"), q.getInt("type"),
						q.optInt("order", i), q.getString("text"));
				// optJSONArray gives null when options are absent, so text and slider questions
				// may omit them and then have none.
				JSONArray os = q.optJSONArray("options");
				for (int j = 0; os != null && j < os.length(); j++) {
					JSONObject o = os.getJSONObject(j);
					// Option order defaults to the array index the same way; options are added in
					// array order.
					question.addOption(new SurveyQuestionOption(o.getInt("id"), o.optInt("order", j),
							o.getString("text")));
				}
				questions.add(question);
			}
		} catch (Exception e) {
			Logger.e(CLASS_NAME,"error reading survey",e);
			// The return keeps layoutForm from running on a partly read list.
			finish();
			return;
		}
		// Collections.sort is stable, so equal orders keep their JSON order: orders 2, 1, 1 for
		// questions a, b, c give b, c, a.
		Collections.sort(questions, new Comparator<SurveyQuestion>() {
			public int compare(SurveyQuestion a, SurveyQuestion b) {
				return a.getOrder() - b.getOrder();
			}
		});
		
		layoutForm();
	}

	private void layoutForm() {
		Logger.d(CLASS_NAME,"layoutForm()");

		// The question params add a 10 px top margin; both params objects are shared by every view
		// added below.
		LayoutParams layoutQuestionProperties = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutQuestionProperties.topMargin = 10;
		LayoutParams layoutAnswerProperties = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		TextView surveyTitle = new TextView(this);
		surveyTitle.setText(title);
		surveyTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mainLayout.addView(surveyTitle, layoutAnswerProperties);
		
		/*
		 * One label and one answer view per question, the answer view chosen by its type.
		 */
		for (SurveyQuestion question : questions) {
			TextView questionTitle = new TextView(this);
			questionTitle.setText(question.getQuestion());
			mainLayout.addView(questionTitle, layoutQuestionProperties);
			
			View answer;
			// processSurvey switches on the same code and casts the view back, so a new type needs
			// a case in both methods.
			switch (question.getTypeId()) {
			// TEXT_AREA has no case in processSurvey; the default branch there reads its EditText
			// as text.
			case SurveyQuestion.TEXT_AREA:
				EditText area = new EditText(this);
				area.setLines(5);
				area.setGravity(Gravity.TOP);
				answer = area;
				break;
			// Buttons follow option order, so a button's child index is its option's index in
			// getOptions().
			case SurveyQuestion.RADIO:
				RadioGroup group = new RadioGroup(this);
				for (SurveyQuestionOption option : question.getOptions()) {
					RadioButton radio = new RadioButton(this);
					radio.setText(option.getOption());
					group.addView(radio);
				}
				answer = group;
				break;
			// Each checkbox's position in this layout is likewise its option's index.
			case SurveyQuestion.CHECKBOX:
				LinearLayout boxes = new LinearLayout(this);
				boxes.setOrientation(LinearLayout.VERTICAL);
				for (SurveyQuestionOption option : question.getOptions()) {
					CheckBox box = new CheckBox(this);
					box.setText(option.getOption());
					boxes.addView(box);
				}
				answer = boxes;
				break;
			case SurveyQuestion.SLIDER:
				SeekBar slider = new SeekBar(this);
				// Progress runs from 0 to 10 and starts at 0, so an untouched slider is sent as
				// "0".
				slider.setMax(10);
				answer = slider;
				break;
			case SurveyQuestion.DROPDOWN:
				Spinner spinner = new Spinner(this);
				ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
						android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				for (SurveyQuestionOption option : question.getOptions()) {
					adapter.add(option.getOption());
				}
				spinner.setAdapter(adapter);
				answer = spinner;
				break;
			// Any type code not matched above, TEXT_BOX included, gets a single-line EditText.
			default:
				// TEXT_BOX
				EditText box = new EditText(this);
				box.setSingleLine();
				answer = box;
				break;
			}
			// Added at its question's index; processSurvey relies on this pairing.
			answerFields.add(answer);
			mainLayout.addView(answer, layoutAnswerProperties);
		}

		Button submitButton = new Button(this);
		submitButton.setText("Submit");
		submitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				processSurvey(v);
			}
		});
		mainLayout.addView(submitButton, layoutQuestionProperties);

		Button cancelButton = new Button(this);
		cancelButton.setText("Cancel");
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cancelSurvey(v);
			}
		});
		mainLayout.addView(cancelButton, layoutQuestionProperties);

		parentLayout.addView(mainLayout);
	}

	/**
	 * Store the answers as a JSON message (type 2 = survey) for later transfer, mark the survey
	 * completed, start the transfer service and thank the user.
	 * 
	 * Each answer is {"q":questionId,"a":text} for text and slider questions, and
	 * {"q":questionId,"o":optionId} for each chosen option of the other types.
	 * 
	 * @param submitButton - unused argument
	 */
	public void processSurvey(View submitButton) {
		Logger.d(CLASS_NAME,"processSurvey");
		try {
			JSONArray answers = new JSONArray();
			// Questions and answer views share each index, so every view can be cast to the type
			// its code produced in layoutForm.
			for (int i = 0; i < questions.size(); i++) {
				SurveyQuestion question = questions.get(i);
				View field = answerFields.get(i);
				ArrayList<SurveyQuestionOption> options = question.getOptions();
				switch (question.getTypeId()) {
				case SurveyQuestion.RADIO:
					RadioGroup group = (RadioGroup) field;
					int checked = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
					// With nothing checked, getCheckedRadioButtonId gives -1, findViewById finds
					// no view and indexOfChild then gives -1, so no answer is added. Checking the
					// second button gives index 1 and options.get(1).
					if (checked >= 0)
						answers.put(answer(question, "o", options.get(checked).getId()));
					break;
				case SurveyQuestion.CHECKBOX:
					LinearLayout boxes = (LinearLayout) field;
					// Only checked boxes are sent, one object each; none checked adds nothing for
					// this question.
					for (int j = 0; j < boxes.getChildCount(); j++) {
						if (((CheckBox) boxes.getChildAt(j)).isChecked())
							answers.put(answer(question, "o", options.get(j).getId()));
					}
					break;
				case SurveyQuestion.SLIDER:
					answers.put(answer(question, "a", String.valueOf(((SeekBar) field).getProgress())));
					break;
				case SurveyQuestion.DROPDOWN:
					// A Spinner gives -1 only without a selection, as with an empty option list;
					// with options it starts on the first, so it is always answered.
					int selected = ((Spinner) field).getSelectedItemPosition();
					if (selected >= 0)
						answers.put(answer(question, "o", options.get(selected).getId()));
					break;
				default:
					// The text is sent even when empty, as {"q":12,"a":""}.
					answers.put(answer(question, "a", ((EditText) field).getText().toString()));
					break;
				}
			}
			
			// All answers are built first, so a cast or JSON error skips both the queued message
			// and the status change.
			moDb.open();
			JSONObject data = new JSONObject();
			data.put("sdk", ValteTixLib.getVersion());
			data.put("ak", moDb.getAppParam("app_key"));
			data.put("ack", moDb.getAppParam("account_key"));
			data.put("uid", moDb.getAppParam("unique_id"));
			data.put("sk", survey.getSurveyKey());
			// The time in milliseconds, sent as a string.
			data.put("dt", String.valueOf(new Date().getTime()));
			data.put("answers", answers);
			// Nothing is sent here; the service started below posts the queue.
			moDb.saveTransferMessage(2, data.toString());
			moDb.updateSurveyStatus(survey.getSurveyKey(), Survey.COMPLETED);
			moDb.close();
		} catch (Exception e) {
			Logger.e(CLASS_NAME,"error saving survey",e);
		}
		
		// Runs whether or not saving succeeded. The application context is used because this
		// activity is finishing.
		Context appCtx = getApplicationContext();
		appCtx.startService(new Intent(appCtx, TransferService.class));
		Toast.makeText(appCtx, thankMessage, Toast.LENGTH_LONG).show();
		finish();
	}
	
	private JSONObject answer(SurveyQuestion question, String key, Object value) throws Exception {
		// put returns the same object, which allows the chain.
		return new JSONObject().put("q", question.getId()).put(key, value);
	}

	/**
	 * Closes the survey and blocks it, because the user does not want to take it.
	 * 
	 * @param cancelButton - unused argument
	 */
	public void cancelSurvey(View cancelButton) {
		Logger.d(CLASS_NAME,"cancelSurvey");
		// No message is queued and no toast is shown; only the status changes.
		moDb.open();
		moDb.updateSurveyStatus(survey.getSurveyKey(), Survey.BLOCKED);
		moDb.close();
		finish();
	}

}
