/*
 * Builds a scrolling survey form from a Survey, with one inflated part per question. Rating
 * questions get a SurveyScoreControl, and open questions get a text field whose text is written
 * back to the question. Building waits until the control is attached and its content width is
 * read, because that width is handed to every score control to size its blocks. setSurvey and
 * attachment both trigger a build, and whichever comes last does the work. Each rating pick goes
 * through onRatingPicked, which reports to the callback and re-evaluates the submit card, which is
 * enabled only when every score control has a pick.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.network.messages.Survey;
import com.velmetra.hydip.wear.shared.network.messages.SurveyQuestion;

import java.util.ArrayList;

public class SurveyManagerControl extends LinearLayout {
	/**
	 * May stay null; every use checks it first.
	 */
	public SurveyControlCallback callback;
	/**
	 * Applied to open-question fields only when fillViews runs, so set it before the survey is
	 * filled or call setSurvey again afterwards.
	 */
	public boolean focusable = false;

	private Survey survey;
	private ViewGroup surveyContentManagerRoot;

	private ViewGroup surveyHeader2;
	private TextView surveyHeader1label;
	private TextView surveyHeader2label1;
	private TextView surveyHeader2label2;
	private ScrollView surveyContentScroll;
	private ViewGroup surveyContentView;
	private CardView submitCard;
	private Integer parentMeasuredWidth;
	private boolean attachedToParent;

	/**
	 * Rebuilt on each fill. Submit validity is judged from these alone, so open questions never
	 * block submission.
	 */
	private ArrayList<SurveyScoreControl> scoreControls=new ArrayList<>();

	private boolean keyboardMode=false;

	public interface SurveyControlCallback {
		void onSubmit();
		void onAllResponsesRated(boolean allRatedValid);
		void onOpenQuestionTapped(SurveyQuestion question, int index);
	}

	public SurveyManagerControl(Context context) {
		super(context);
		inflate();
	}

	public SurveyManagerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate();
	}

	public SurveyManagerControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflate();
	}

	public Survey getSurvey() {
		return survey;
	}

	public void setSurvey(Survey survey) {
		this.survey = survey;
		fillViews();
	}

	public void setKeyboardUpMode(boolean keyboardUpMode){
		// Only a change of mode does anything. Entering keyboard mode scrolls the content to the
		// top after 250 ms; leaving it only clears the flag.
		if(keyboardUpMode!=this.keyboardMode) {
			this.keyboardMode = keyboardUpMode;
			if(keyboardUpMode){
				this.surveyContentScroll.postDelayed(() -> {
					surveyContentScroll.fullScroll(FOCUS_UP);
				},250);
			}
		}
	}

	private void inflate(){

		View root= LayoutInflater.from(getContext()).inflate(R.layout.control_survey_manager,this);
		surveyContentManagerRoot=root.findViewById(R.id.surveyContentManagerRoot);
		surveyHeader2=root.findViewById(R.id.surveyHeader2);
		surveyHeader2label1=root.findViewById(R.id.surveyHeader2label1);
		surveyHeader2label2=root.findViewById(R.id.surveyHeader2label2);
		surveyContentScroll=root.findViewById(R.id.surveyContentScroll);
		surveyContentView=root.findViewById(R.id.surveyContentView);
		submitCard=root.findViewById(R.id.submitCard);
		// The tag holds the last validity applied to the card. Starting at true means the posted
		// first check, made before any score control exists, leaves the card as it is.
		submitCard.setTag(true);
		submitCard.post(() -> {
			handleButtonValidState();
		});
		submitCard.setOnClickListener((view) -> {
			if(callback!=null){
				callback.onSubmit();
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		surveyContentView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		// The width is read in a posted runnable so a measured value is available. Only then is
		// attachedToParent set, which unblocks fillViews.
		surveyContentView.post(() -> {
			parentMeasuredWidth = surveyContentView.getMeasuredWidth();
			Log.e(getClass().getName(), "scroll m width : " + parentMeasuredWidth);
			attachedToParent = true;
			fillViews();
		});

	}

	private void handleButtonValidState(){

		boolean allResponsesRated=isAllRatedValid();
		Object tagObj=submitCard.getTag();

		if(tagObj instanceof Boolean){
			// Animates only on a change of validity. Becoming valid fades alpha from 0.4 to 1 and
			// blends cGray to cGreen over 400 ms, and becoming invalid runs both the other way.
			// setFillAfter keeps the final alpha.
			if(((Boolean)tagObj)!=(allResponsesRated)){

				AlphaAnimation fadeAnimation = new AlphaAnimation(allResponsesRated? 0.4f : 1.0f, allResponsesRated? 1.0f : 0.4f);

				fadeAnimation.setDuration(400);
				fadeAnimation.setFillAfter(true);

				int cGray=Color.parseColor("#B4B4B4");
				int cGreen=Color.parseColor("#00D1CC");

				ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), allResponsesRated? cGray: cGreen, allResponsesRated? cGreen: cGray);
				colorAnimation.setDuration(400);
				colorAnimation.addUpdateListener(animator -> submitCard.setCardBackgroundColor((int)animator.getAnimatedValue()));
				submitCard.startAnimation(fadeAnimation);
				colorAnimation.start();


			}
		}

		submitCard.setTag(allResponsesRated);
		// Card clicks reach onSubmit only while it is enabled.
		submitCard.setEnabled(allResponsesRated);

	}

	/**
	 * Returns true when there are no score controls, for example in a survey of only open
	 * questions or before fillViews has run.
	 */
	private boolean isAllRatedValid(){
		for(SurveyScoreControl sc:scoreControls){
			if(!sc.isPickedRating()){
				return false;
			}
		}
		return true;
	}

	/**
	 * Both parameters are unused; validity is recomputed from all score controls on each call.
	 */
	void onRatingPicked(SurveyScoreControl control,int rating){
		if(callback!=null){
			callback.onAllResponsesRated(isAllRatedValid());
		}
		handleButtonValidState();
	}

	/**
	 * Does nothing until attached, measured and given a survey. Each call replaces the parts in
	 * surveyContentView and scoreControls with new ones.
	 */
	private void fillViews(){
		if(!attachedToParent || survey == null){
			return;
		}

		// Clear these first so score controls from a previous fill no longer count toward
		// validity.
		scoreControls.clear();
		surveyContentView.removeAllViews();

		EditText firstFocusField=null;
		int index=0;

		for(SurveyQuestion q:survey.getQuestions()){
			View surveyPartView=LayoutInflater.from(getContext()).inflate(R.layout.control_survey_part,null);
			final ViewGroup openQuestionHolder=surveyPartView.findViewById(R.id.openQuestionHolder);
			final ViewGroup ratingQuestionHolder=surveyPartView.findViewById(R.id.ratingQuestionHolder);
			final TextView ratingQuestionLabel=surveyPartView.findViewById(R.id.ratingQuestionLabel);
			final ViewGroup ratingQuestionControlHolder=surveyPartView.findViewById(R.id.ratingQuestionControlHolder);
			final TextView openQuestionLabel=surveyPartView.findViewById(R.id.openQuestionLabel);
			final EditText openQuestionField=surveyPartView.findViewById(R.id.openQuestionField);
			final View openQuestionFieldHolder=surveyPartView.findViewById(R.id.openQuestionFieldHolder);
			// index counts every question, rating ones included, so onOpenQuestionTapped receives
			// the question's position in getQuestions().
			final int queIndex=index;

			if(q.isRating()){
				q.resolveValidators();
				// If either bound is missing, both are overwritten with 1 to 7 on the question
				// itself, because reload needs both and rejects max below min.
				if(q.ratingMax==null||q.ratingMin==null){
					q.ratingMin=1;
					q.ratingMax=7;
				}
				openQuestionHolder.setVisibility(GONE);
				final SurveyScoreControl scoreControl=new SurveyScoreControl(getContext());
				scoreControl.question =q;
				scoreControl.parentMeasuredWidth =parentMeasuredWidth;
				ratingQuestionControlHolder.addView(scoreControl);
				// reload needs question and parentMeasuredWidth set first. It draws the blocks and
				// restores any earlier selectedRating.
				scoreControl.reload();
				scoreControls.add(scoreControl);
				scoreControl.callback= (ctr, rating) -> {
					onRatingPicked(ctr,rating);
				};
				ratingQuestionLabel.setText(q.getText());
				// Reports validity right away. Inside the loop only the score controls added so
				// far are counted, so the last call reflects the whole survey.
				onRatingPicked(null,0);
			}
			else{
				ratingQuestionHolder.setVisibility(GONE);
				openQuestionLabel.setText(q.getText());
				openQuestionField.setOnFocusChangeListener((v, hasFocus) -> {
					if(hasFocus){
						openQuestionFieldHolder.setBackgroundResource(R.drawable.rounded_border_survey_selected);
					}
					else{
						openQuestionFieldHolder.setBackgroundResource(R.drawable.rounded_border_survey);
					}
				});
				openQuestionField.setOnClickListener(view -> {
					if(callback!=null){
						callback.onOpenQuestionTapped(q,queIndex);
					}
				});
				openQuestionField.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Each edit stores the whole current text on the question.
						q.typedResponse=s.toString();
					}
				});

				openQuestionField.setFocusable(focusable);

				// If several open questions have hasFocus, the last one wins.
				if(q.hasFocus){
					firstFocusField=openQuestionField;
				}

			}

			surveyContentView.addView(surveyPartView);
			index++;
		}

		if(firstFocusField!=null){
			firstFocusField.requestFocus(FOCUS_DOWN);
			EditText finalFirstFocusField = firstFocusField;
			// The keyboard request is posted so it runs after the new views are in place;
			// SHOW_IMPLICIT lets the system decline it.
			surveyContentScroll.post(() -> {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(finalFirstFocusField, InputMethodManager.SHOW_IMPLICIT);
			});
		}

	}

}
