/*
 * Shows one news entry as a row with a title, a time text and an optional thumbnail loaded by
 * Picasso. onFinishInflate runs once after inflation to set the themed ripple background and round
 * the image corners. bindItem then fills the views for each item and keeps the item for later
 * reads.
 */
package com.selterex.app.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.imageview.ShapeableImageView
import com.selterex.app.model.Settings
import com.selterex.app.utils.ScreenUtils
import com.selterex.library.base.extensions.toTimeText
import com.selterex.library.base.model.NewsItem
import com.squareup.picasso.Picasso
import com.selterex.app.R as AppR

class NewsItemView : FrameLayout {

    @Suppress("UNUSED")
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    @Suppress("unused")
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var item: NewsItem? = null
    /**
     * This is the edge of the square that the thumbnail is resized to before centerCrop, so
     * Picasso decodes a bitmap sized for the view rather than the full image.
     */
    internal var size = ScreenUtils.Dimens.dimenPx(96)

    fun bindItem(item: NewsItem) {
        this.item = item
        // A null title or date becomes empty text, so a reused row does not keep the previous
        // item's values.
        findCachedViewById<AppCompatTextView>(AppR.id.titleView)!!.text = item.title ?: ""
        findCachedViewById<AppCompatTextView>(AppR.id.timeView)!!.text = item.date?.toTimeText() ?: ""
        // A null or blank image URL hides the image with GONE, so the text takes its space.
        if (!item.img.isNullOrBlank()) {
            findCachedViewById<ShapeableImageView>(AppR.id.imageView)!!.visibility = View.VISIBLE
            Picasso.get().load(item.img).resize(size, size).centerCrop().into(findCachedViewById<ShapeableImageView>(AppR.id.imageView))
        } else {
            findCachedViewById<ShapeableImageView>(AppR.id.imageView)!!.visibility = View.GONE
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        background = Settings.instance.theme.rippleListDrawable()
        // toBuilder copies the current shape with all four corners set to dimenDp(10), and the
        // copy is assigned back to the image view.
        findCachedViewById<ShapeableImageView>(AppR.id.imageView)!!.shapeAppearanceModel = findCachedViewById<ShapeableImageView>(AppR.id.imageView)!!.shapeAppearanceModel.toBuilder().setAllCornerSizes(ScreenUtils.Dimens.dimenDp(10)).build()
    }

    // Views looked up by id; a missing view is looked up again on the next call
    private var viewCache = HashMap<Int, View?>()
    /**
     * A cached hit skips findViewById, and the unchecked cast leaves any type error to the caller.
     */
    fun <T : View> findCachedViewById(viewId: Int): T? {
        var view = viewCache[viewId]
        if (view == null) {
            view = findViewById<View>(viewId)
            viewCache[viewId] = view
        }
        @Suppress("UNCHECKED_CAST")
        return view as T?
    }

}
