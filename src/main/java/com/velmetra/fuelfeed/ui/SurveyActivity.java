/*
 * Shows one survey, passed as a JSON string in EXTRA_SURVEY, inside a SurveyManagerControl. When
 * the control reports a submit, the activity builds one answer per question, shows the loading
 * overlay and sends the answers from a background task. If the server accepts them, the activity
 * returns RESULT_OK and finishes; if not, a toast appears and the screen stays open. The close
 * view finishes without setting a result.
 */
package com.velmetra.fuelfeed.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;
import com.velmetra.dataplicity.core.threading.AsyncTaskEx;
import com.velmetra.fuelfeed.AbstractActivity;
import com.velmetra.fuelfeed.R;
import com.velmetra.fuelfeed.ui.controls.SurveyManagerControl;
import com.velmetra.hydip.wear.shared.network.DataplicityServiceImpl;
import com.velmetra.hydip.wear.shared.network.messages.Survey;
import com.velmetra.hydip.wear.shared.network.messages.SurveyAnswer;
import com.velmetra.hydip.wear.shared.network.messages.SurveyAnswers;
import com.velmetra.hydip.wear.shared.network.messages.SurveyQuestion;

public class SurveyActivity extends AbstractActivity {
    View loadingOverlay;
    ViewGroup surveyHolder;
    SurveyManagerControl surveyControl;

    Survey survey;

    Drawable decorBkg;

    /**
     * The value is parsed with AbstractMessage.fromJsonString into a Survey.
     */
    public static final String EXTRA_SURVEY = "startedSurvey";
    public static final int REQUEST_CODE = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        // Without the extra, the activity finishes.
        if (getIntent().hasExtra(EXTRA_SURVEY)) {
            survey = AbstractMessage.fromJsonString(getIntent().getStringExtra(EXTRA_SURVEY), Survey.class);
        } else {
            finish();
        }

        loadingOverlay = findViewById(R.id.loadingOverlay);
        surveyHolder = findViewById(R.id.surveyHolder);

        // Closing sets no result, so the caller receives the default RESULT_CANCELED.
        findViewById(R.id.extraHandlerCloseView).setOnClickListener(v -> {
            finish();
        });

        renderSurvey();
    }

    /**
     * Shows or hides the overlay; decorBkg is reapplied to the window only when non-null.
     */
    public void setLoading(boolean loading) {
        loadingOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (decorBkg != null) {
            getWindow().getDecorView().setBackground(decorBkg);
        }
    }

    /**
     * The callback is attached after the control is added, and it reads survey again at submit
     * time, so the answers come from the selections made in the control.
     */
    void renderSurvey() {
        surveyControl = new SurveyManagerControl(this);
        surveyControl.focusable = true;
        surveyControl.setSurvey(survey);

        surveyHolder.addView(surveyControl);

        surveyControl.callback = new SurveyManagerControl.SurveyControlCallback() {
            @Override
            public void onSubmit() {
                new AsyncTaskEx<Void, Void, Void>() {
                    boolean sent;

                    @Override
                    protected void onPreExecute() {
                        setLoading(true);
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {

                        SurveyAnswers answers = new SurveyAnswers();

                        // Rating questions send selectedRating as text, and all others send
                        // typedResponse; for example, a rating of 4 is sent as the value "4".
                        for (SurveyQuestion q : survey.getQuestions()) {
                            SurveyAnswer a = new SurveyAnswer();
                            a.questionId = q.getId().toString();

                            if (q.isRating()) {
                                a.value = q.selectedRating.toString();
                            } else {
                                a.value = q.typedResponse;
                            }

                            answers.answers.add(a);
                        }

                        // sent is true only when the server response is valid, and it drives the
                        // choice between finishing and showing the error toast.
                        sent = DataplicityServiceImpl.getInstance(SurveyActivity.this).sendSurveyAnswers(survey.getId(), answers).isValid();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        setLoading(false);
                        // Answers the server did not take stay on the screen, so they can be sent again.
                        if (!sent) {
                            Toast.makeText(SurveyActivity.this, "Error sending answers", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                }.execute();
            }

            @Override
            public void onOpenQuestionTapped(SurveyQuestion question, int viewId) {

            }

            @Override
            public void onAllResponsesRated(boolean allRated) {
            }
        };
    }
}
