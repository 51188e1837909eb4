/*
 * Draws the bar above the pages: a vertical container whose bottom-aligned row holds an optional
 * back arrow, a left box, a title that takes the leftover width and a box of right buttons.
 * setItem binds one NavigationItem in both directions and copies its title, colors and right items
 * onto the views. The activity calls setBackItemHidden and setHidden as pages change. Right button
 * views are pooled in rightViewItems and reused across items.
 */
package com.dratalin.framework2.nativemodule.controllermanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.dratalin.framework2.nativemodule.viewmanager.FlexLayout;
import com.dratalin.utils.Color;
import com.dratalin.utils.DensityUtil;
import com.facebook.csslayout.CSSAlign;
import com.facebook.csslayout.CSSFlexDirection;
import com.facebook.csslayout.CSSJustify;

import java.util.ArrayList;
import java.util.List;

public class NavigationBar extends LinearLayout {
    /**
     * Pool of right button views; it grows to the largest number of right items seen and never
     * shrinks.
     */
    private List<BarItemView> rightViewItems = new ArrayList<BarItemView>();
    private FlexLayout leftView;
    private TextView titleView;
    private FlexLayout rightView;
    private BackBarItemView backView;
    /**
     * Null until setBackItemHidden is first called.
     */
    private Boolean backItemHidden;
    private FlexLayout contentView;
    private NavigationItem item;
    public NavigationItem getItem() {
        return item;
    }
    private Boolean hidden = false;
    private View separatorLine;
    public NavigationBar(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.BOTTOM);

        this.contentView = new FlexLayout(context);
        this.contentView.setFlexDirection(CSSFlexDirection.ROW);
        this.contentView.setAlignItems(CSSAlign.STRETCH);

        this.addView(this.contentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        this.backView = new BackBarItemView(context);

        this.leftView = new FlexLayout(context);
        this.leftView.setFlexDirection(CSSFlexDirection.ROW);

        this.titleView = new TextView(context);
        this.titleView.setGravity(Gravity.CENTER_VERTICAL);
        this.titleView.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        this.titleView.setTextSize(18);
        this.titleView.setPadding(new DensityUtil(context).dipTopx(18),0,0,0);
        // A single line with an end ellipsis, together with flex 1 set below, lets the title fill
        // the width left by the side boxes and trims long text.
        this.titleView.setSingleLine(true);
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.getPaint().setFakeBoldText(true);

        this.rightView = new FlexLayout(context);
        this.rightView.setFlexDirection(CSSFlexDirection.ROW);

        this.contentView.addView(this.leftView, new FlexLayout.LayoutParams());
        this.contentView.addView(this.titleView, new FlexLayout.LayoutParams());
        this.contentView.addView(this.rightView, new FlexLayout.LayoutParams());

        ((FlexLayout.LayoutParams) this.titleView.getLayoutParams()).flex = 1;
        ((FlexLayout.LayoutParams) this.rightView.getLayoutParams()).margin = new DensityUtil(context).dipTopx(7);


    }

    public TextView getTitleView() {
        return titleView;
    }

    public BackBarItemView getBackView() {
        return backView;
    }

    /**
     * Fills the right box from the bound item, reusing pooled views and creating new ones only for
     * the shortfall; it does nothing without an item. Views are bound in reverse, so for items [A,
     * B, C] the row shows C, B, A from left to right, with A at the right edge.
     */
    public void updateRightView() {
        if (this.item != null) {
            List<BarItem> rightItems = this.item.getRightItems();
            int increaseCount = rightItems.size() - rightViewItems.size();
            int i = 0;
            for (i = 0; i < increaseCount; i++) {
                rightViewItems.add(new BarItemView(getContext()));
            }

            this.rightView.removeAllViews();

            for (i = 0; i < rightItems.size(); i++) {
                BarItemView itemView = rightViewItems.get(i);
                rightItems.get(rightItems.size() - i - 1).setView(itemView);
                this.rightView.addView(itemView, new FlexLayout.LayoutParams());
            }
        }
    }

    /**
     * Setting the item already bound does nothing, so changes to that item's right items need
     * updateRightView. The old item is detached before the new one is attached. Null clears the
     * title and right buttons but keeps the background and arrow colors.
     */
    public void setItem(NavigationItem item) {
        if (this.item != item) {
            if (this.item != null) {
                this.item.setNavigationBar(null);
            }

            this.item = item;

            if (item == null) {
                titleView.setText(null);
                rightView.removeAllViews();
            } else {
                item.setNavigationBar(this);

                this.titleView.setText(this.item.getTitle());
                this.titleView.setTextColor(this.item.getTitleColor().colorValue());
                // Reapplies the current hidden height, which needs the bar to already have layout
                // params and a parent.
                this.setHidden(this.hidden);
                this.updateRightView();
            }

            if (this.item != null) {
                Color tintColor = new Color(this.item.getTintColor());
                this.backView.setTitleColor(tintColor);

                this.setBackgroundColor(this.item.getBackgroundColor().colorValue());
            }
        }
    }

    public boolean isBackItemHidden() {
        return this.backItemHidden;
    }

    /**
     * Showing inserts the arrow at index 0, left of the left box, and only when it has no parent,
     * so repeated calls do not add it twice.
     */
    public void setBackItemHidden(Boolean backItemHidden) {
        if (backItemHidden) {
            this.contentView.removeView(backView);
        } else {
            if (this.backView.getParent() == null) {
                this.contentView.addView(backView, 0, new FlexLayout.LayoutParams());
                ((FlexLayout.LayoutParams) backView.getLayoutParams()).marginLeft = 10;
            }
        }
        this.backItemHidden = backItemHidden;
    }

    public Boolean getHidden() {
        return hidden;
    }

    /**
     * Collapses the bar to zero height or restores HEIGHT dp, then asks the parent to lay out
     * again; the bar must already be attached.
     */
    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
        if (this.hidden) {
            this.getLayoutParams().height = 0;
        } else {
            this.getLayoutParams().height = new DensityUtil(getContext()).dipTopx(HEIGHT);
        }
        this.getParent().requestLayout();
    }

    /**
     * Back arrow button: an image followed by a vertically centered title, in a centered row.
     */
    class BackBarItemView extends BarItemView {
        BackBarItemView(Context context) {
            super(context);
            this.setTitleColor(new Color("#CCCCCC"));
        }

        @Override
        protected void layoutSubviews() {
            this.setFlexDirection(CSSFlexDirection.ROW);
            this.setJustifyContent(CSSJustify.CENTER);
            this.addView(this.getImageView(), new FlexLayout.LayoutParams());

            FlexLayout.LayoutParams tlp =
                    new FlexLayout.LayoutParams();
            tlp.alignSelf = CSSAlign.CENTER;
            this.addView(this.getTitleView(), tlp);
        }

        public void setTitle(String title) {
            this.getTitleView().setText(title);
        }

        /**
         * The title takes the given color, but the arrow icon is redrawn in one fixed color
         * whatever color is passed.
         */
        public void setTitleColor(Color color) {
            this.getTitleView().setTextColor(color.colorValue());
            updateImageIcon(new Color(android.graphics.Color.parseColor("#c1c1c1")));
        }

        public void setHidden(Boolean navHidden) {
            Log.d("setHidden", "setHidden" + navHidden);
        }

        /**
         * Renders an inline SVG polygon, filled with the given color, into a 90 by 200 bitmap set
         * on the image view; a rendering failure is only logged and the old image stays.
         */
        private void updateImageIcon(Color color) {
            try {
                SVG svg = SVG.getFromString("<svg xmlns=\"http://www.w3.org/2000/svg\" "
                        + "width=\"90\" height=\"200\" version=\"1.1\">\n\n" + "<polygon points=\"70,60 20,100 70,140 70,130 30,100,"
                        + " 70,70\" style=\"fill:" + color.hexString(false) + ";\"/>\n\n</svg>");
                svg.setDocumentViewBox(0, 0, 90, 200);
                Bitmap bm = Bitmap.createBitmap((int) svg.getDocumentWidth(),
                        (int) svg.getDocumentHeight(), Bitmap.Config.ARGB_8888);
                Canvas bmcanvas = new Canvas(bm);
                svg.renderToCanvas(bmcanvas);
                this.getImageView().setImageBitmap(bm);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Bar height in dp, converted to pixels both by the activity's layout and by setHidden.
     */
    public final static int HEIGHT = 44;

}
