/*
 * Subclass of LinearLayout that, once inflated from XML, finds its two status TextViews and
 * shrinks their text when ScreenUtils reports a screen width of 800 or less.
 */
package com.selterex.app.ui.game;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selterex.app.utils.ScreenUtils;
import com.sports.scores.football.schedule.kansas_city.chiefs.R;

public class FootballFieldOldView extends LinearLayout {

	static {
		ScreenUtils.Dimens.dp(8.33333f);
		ScreenUtils.Dimens.dp(36.33333f);
		ScreenUtils.Dimens.dp(4f);
	}
	
	/**
	 * Set only in onFinishInflate, so both stay null until inflation completes.
	 */
	private TextView topStatus, bottomStatus;

	public FootballFieldOldView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		topStatus = (TextView) findViewById(R.id.field_top_status);
		bottomStatus = (TextView) findViewById(R.id.field_bottom_status);
		
		ImageView indicator_lr = (ImageView) findViewById(R.id.indicator_lr);
		ImageView indicator_rl = (ImageView) findViewById(R.id.indicator_rl);
		
		// Smaller status text on narrow screens
		if (ScreenUtils.Dimens.screenWidth() <= 800) {
			// With a width of 720, top text becomes 13sp and bottom 12sp; wider screens keep the
			// layout's sizes.
			topStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			bottomStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}
	}

	public FootballFieldOldView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
