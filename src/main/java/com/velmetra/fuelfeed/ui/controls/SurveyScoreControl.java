/*
 * Draws one rating question as a row of tappable numbered blocks from ratingMin to ratingMax, with
 * low and high captions, and records the chosen value on the question. reload must be called after
 * question and parentMeasuredWidth are set; it rebuilds the blocks and reselects any earlier
 * selectedRating. A tap highlights the tapped block, neutralizes the others, stores the rating on
 * the question and notifies callback.
 */
package com.velmetra.fuelfeed.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmetra.dataplicity.core.common.ViewUtils;
import com.velmetra.fuelfeed.R;
import com.velmetra.hydip.wear.shared.network.messages.SurveyQuestion;

import java.util.ArrayList;

public class SurveyScoreControl extends LinearLayout {
	public ScoreControlCallback callback;

	private ViewGroup scoreRoot;
	public Integer parentMeasuredWidth;
	private LinearLayout scoreBricksHolder;
	private TextView surveyScoreLabelLow;
	private TextView surveyScoreLabelHigh;

	public String lowString;
	public String highString;
	public Integer min;
	public Integer max;
	public SurveyQuestion question;
	/**
	 * Set by a tap, or by reload finding a stored selectedRating. The owning manager reads it to
	 * decide whether all ratings are given.
	 */
	private boolean pickedRating;

	private ArrayList<View> blockViews=new ArrayList<>();

	public interface ScoreControlCallback{
		void onRatingPicked(SurveyScoreControl surveyScoreControl,int rating);
	}

	public SurveyScoreControl(Context context) {
		super(context);
		inflate();
	}

	public SurveyScoreControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate();
	}

	public SurveyScoreControl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflate();
	}

	public boolean isPickedRating(){
		return pickedRating;
	}

	public void reload(){
		if(question==null){
			throw new RuntimeException("question is null");
		}

		highString="Very easy";
		lowString="Very poor";
		max=question.ratingMax;
		min=question.ratingMin;
		// Rejects missing bounds and max below min; min equal to max gives a single block.
		if(min==null||max==null||max<min){
			throw new RuntimeException("wrong survey rating min max values");
		}
		blockViews.clear();
		scoreBricksHolder.removeAllViews();

		// Without a parent width no blocks are built, so pickedRating keeps its previous value and
		// only the captions show.
		if(parentMeasuredWidth!=null){
			float maxBlockSize=ViewUtils.convertDpToPixel(49,getContext());
			float sizedBlockSpaceSize=ViewUtils.convertDpToPixel(4,getContext());
			float sidePadds=50;
			// The range is inclusive: 1 to 7 gives 7 blocks and 6 gaps.
			int blockCount=(max+1)-min;
			float totalBlocksSpace=sizedBlockSpaceSize*(blockCount-1);
			float freeSpaceForBlocks=parentMeasuredWidth-totalBlocksSpace;

			// Full-size blocks are used unless their total plus 50 px of side padding exceeds the
			// width; otherwise the width left after the gaps is split evenly. Example: width 300,
			// 7 blocks, maxBlockSize 98 and gaps of 8 give 686 + 50 > 300, so blockSize = (300 -
			// 48) / 7 = 36.
			float blocksCombinedMaxPlusPadds=maxBlockSize*blockCount;

			// Shrink blocks to share the available width when full-size blocks would not fit
			float blockSize=blocksCombinedMaxPlusPadds+sidePadds>parentMeasuredWidth?freeSpaceForBlocks/blockCount:maxBlockSize;

			for(int i=min;i<=max;i++){

				View block= LayoutInflater.from(getContext()).inflate(R.layout.control_survey_score_block,null);
				TextView blockLabel=block.findViewById(R.id.blockLabel);
				ViewGroup blockWrapper=block.findViewById(R.id.blockWrapper);
				blockLabel.setText(i+"");
				block.setTag(i);
				scoreBricksHolder.addView(block);

				// Sizes the inner wrapper as a square, not the inflated block. The cast relies on
				// blockWrapper's parent being a LinearLayout.
				LinearLayout.LayoutParams newParams=(LinearLayout.LayoutParams) blockWrapper.getLayoutParams();
				newParams.width= (int) blockSize;
				newParams.height= (int) blockSize;
				blockWrapper.setLayoutParams(newParams);
				block.setOnClickListener(this::onBlockTapped);

				// Comparing the Integer with an int unboxes it, so this compares values.
				if(question.selectedRating!=null&&question.selectedRating==i){
					selectBlock(block);
					pickedRating=true;
				}

				blockViews.add(block);

			}
		}

		surveyScoreLabelLow.setText(lowString);
		surveyScoreLabelHigh.setText(highString);

	}

	void onBlockTapped(View view) {
		pickedRating=true;
		// Each block's tag holds the rating set for it in reload.
		int rating= (int) view.getTag();
		for(View block:blockViews){
			if (block != view) {
				neutralizeBlock(block);
			}
		}
		selectBlock(view);
		question.selectedRating=rating;
		if(callback!=null){
			callback.onRatingPicked(this,rating);
		}
	}

	private void neutralizeBlock(View block) {
		TextView blockLabel=block.findViewById(R.id.blockLabel);
		ViewGroup blockWrapper=block.findViewById(R.id.blockWrapper);
		int cGreen=Color.parseColor("#00D7D6");
		blockLabel.setTextColor(cGreen);
		blockWrapper.setBackgroundResource(R.drawable.rounded_border_survey_score_block);
	}

	private void selectBlock(View view) {
		TextView blockLabel=view.findViewById(R.id.blockLabel);
		ViewGroup blockWrapper=view.findViewById(R.id.blockWrapper);
		int cWhite=Color.parseColor("#ffffff");
		blockLabel.setTextColor(cWhite);
		blockWrapper.setBackgroundResource(R.drawable.rounded_border_survey_score_block_selected);
	}

	private void inflate(){
		View root= LayoutInflater.from(getContext()).inflate(R.layout.control_survey_score,this);
		scoreRoot=root.findViewById(R.id.scoreRoot);
		scoreBricksHolder=root.findViewById(R.id.scoreBricksHolder);
		surveyScoreLabelLow=root.findViewById(R.id.surveyScoreLabelLow);
		surveyScoreLabelHigh=root.findViewById(R.id.surveyScoreLabelHigh);

	}
}
