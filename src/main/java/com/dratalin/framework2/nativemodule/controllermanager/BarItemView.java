package com.dratalin.framework2.nativemodule.controllermanager;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratalin.framework2.nativemodule.viewmanager.FlexLayout;
import com.dratalin.utils.DensityUtil;
import com.facebook.csslayout.CSSAlign;
import com.facebook.csslayout.CSSFlexDirection;
import com.facebook.csslayout.CSSJustify;

/**
 * An image over a title, centred. Subclasses arrange the two views in layoutSubviews(), which runs
 * from this constructor after both views exist.
 */
public class BarItemView extends FlexLayout {
    private ImageView imageView;
    private TextView titleView;

    public BarItemView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleView = new TextView(context);
        titleView.setTextSize(15);
        titleView.setSingleLine(true);
        layoutSubviews();
    }

    protected void layoutSubviews() {
        setFlexDirection(CSSFlexDirection.COLUMN);
        setJustifyContent(CSSJustify.CENTER);
        setAlignItems(CSSAlign.CENTER);
        int size = new DensityUtil(getContext()).dipTopx(24);
        FlexLayout.LayoutParams ilp = new FlexLayout.LayoutParams();
        // Width and height are fixed to the same pixel size, so the image scales to fit a square.
        ilp.width = size;
        ilp.height = size;
        addView(imageView, ilp);
        // The title keeps WRAP_CONTENT params and is sized to its text.
        addView(titleView, new FlexLayout.LayoutParams());
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTitleView() {
        return titleView;
    }
}
