/*
 * Themes a baseball diamond once its children are inflated, choosing a dark or light drawable for
 * the field image and for each of the three base images from AppConfig.isDarkTheme. It also
 * shrinks the title and subtitle text when ScreenUtils reports a width of 800 or less. Everything
 * happens in onFinishInflate, so the theme and width are read once, when the layout is inflated.
 */
package com.selterex.app.ui.game

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.selterex.app.AppConfig
import com.selterex.app.R
import com.selterex.app.utils.ScreenUtils
import com.sports.scores.football.schedule.kansas_city.chiefs.R.drawable

class BaseballFieldView : LinearLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Runs after the XML children exist, so the findViewById lookups below can find them; the
     * results are dereferenced at once, so a layout without these ids fails here.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        // Inside with, this is the context handed to getDrawable; Context has no findViewById, so
        // those calls still search this layout's own children.
        with(context) {
            findViewById<AppCompatImageView>(R.id.fieldView)
                .setImageDrawable(
                    AppCompatResources.getDrawable(
                        this,
                        if (AppConfig.isDarkTheme) drawable.baseball_field_dark
                        else drawable.baseball_field_light
                    )
                )
            // Each base image pairs an unsuffixed dark drawable with a _light one, chosen by the
            // same flag as the field image.
            findViewById<AppCompatImageView>(R.id.firstBaseView)
                .setImageDrawable(
                    AppCompatResources.getDrawable(
                        this,
                        if (AppConfig.isDarkTheme) drawable.baseball_field_1
                        else drawable.baseball_field_1_light
                    )
                )
            findViewById<AppCompatImageView>(R.id.secondBaseView)
                .setImageDrawable(
                    AppCompatResources.getDrawable(
                        this,
                        if (AppConfig.isDarkTheme) drawable.baseball_field_2
                        else drawable.baseball_field_2_light
                    )
                )
            findViewById<AppCompatImageView>(R.id.thirdBaseView)
                .setImageDrawable(
                    AppCompatResources.getDrawable(
                        this,
                        if (AppConfig.isDarkTheme) drawable.baseball_field_3
                        else drawable.baseball_field_3_light
                    )
                )
        }

        // Smaller text on narrow screens
        if (ScreenUtils.Dimens.screenWidth() <= 800) {
            // Sizes are in SP, so the user's font scale still applies; a reported width of 800
            // gets these sizes, while 801 keeps the sizes from the layout.
            findViewById<AppCompatTextView>(R.id.fieldTitleView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            findViewById<AppCompatTextView>(R.id.fieldSubtitleView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }
    }
}
