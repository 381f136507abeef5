/*
 * Models one survey question from JSON, together with the UI state kept while it is being
 * answered. For rating questions, resolveValidators copies the numeric min_value and max_value
 * entries of the validators map into ratingMin and ratingMax. It must therefore run after
 * deserialization and before those two fields are read. hasFocus, selectedRating and typedResponse
 * carry no JSON annotations; they hold what the user has chosen or typed.
 */
package com.velmetra.hydip.wear.shared.network.messages;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmetra.dataplicity.core.network.ws.messages.AbstractMessage;

import java.util.HashMap;
import java.util.Map;

public class SurveyQuestion extends AbstractMessage {

    public static final String VAL_MIN_VAL = "min_value";
    public static final String VAL_MAX_VAL = "max_value";
    public static final String QUESTION_TYPE_RATING = "RATING";
    public static final String QUESTION_TYPE_TEXT = "TEXT-AREA";

    @SerializedName("id")
    @Expose
    private Integer id;

    @SerializedName("text")
    @Expose
    private String text;

    @SerializedName("required")
    @Expose
    private boolean required;

    @SerializedName("type")
    @Expose
    private String questionType;

    /**
     * An untyped map; Gson reads JSON numbers in it as Double, which is why resolveValidators
     * casts each value to Double.
     */
    @SerializedName("validators")
    @Expose
    private HashMap<String, Object> validators;


    @SerializedName("ratingMax")
    @Expose
    public Integer ratingMax;

    @SerializedName("ratingMin")
    @Expose
    public Integer ratingMin;

    /**
     * UI state
     */
    public Boolean hasFocus = false;
    /**
     * Null until a rating is chosen.
     */
    public Integer selectedRating;

    /**
     * UI state
     */
    public String typedResponse = "";


    /**
     * Acts only when the type is exactly RATING and validators is non-null. With {"min_value":
     * 1.0, "max_value": 5.0} it sets ratingMin to 1 and ratingMax to 5, and a value of 4.7 would
     * truncate to 4. Other keys are ignored.
     */
    public void resolveValidators(){
        try {
            if(isRating()){
                if(validators != null){
                    for(Map.Entry<String, Object> entry : validators.entrySet()){
                        if(entry.getKey().equals(VAL_MIN_VAL)){
                            ratingMin = ((Double)entry.getValue()).intValue();
                        } else if(entry.getKey().equals(VAL_MAX_VAL)){
                            ratingMax = ((Double)entry.getValue()).intValue();
                        }
                    }
                }
            }
        } catch (Exception e){
            // A value that is not a Double throws a ClassCastException, which is caught here;
            // entries read before it keep their effect and the remaining entries are skipped.
            Log.e(this.getClass().getName(), "ERROR resolving validators");
        }
    }


    public boolean isRating(){
        return QUESTION_TYPE_RATING.equals(questionType);
    }

    public String getQuestionType() {
        return questionType;
    }

    public Integer getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isRequired() {
        return required;
    }
}
