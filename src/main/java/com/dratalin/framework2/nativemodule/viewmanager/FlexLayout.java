/*
 * A container that keeps three layout settings, changed by the setters or by the _set_ methods
 * that JS attributes reach through ViewManager. Each change requests a new layout. onMeasure
 * builds a fresh css-layout tree through layoutTree, lays it out once more when an AT_MOST limit
 * is exceeded, and then measures each visible child to its computed box. It stores each child's
 * position in that child's LayoutParams, and onLayout only reads them back, so it relies on
 * onMeasure having run first.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;
import com.facebook.csslayout.CSSAlign;
import com.facebook.csslayout.CSSConstants;
import com.facebook.csslayout.CSSFlexDirection;
import com.facebook.csslayout.CSSJustify;
import com.facebook.csslayout.CSSLayoutContext;
import com.facebook.csslayout.CSSNode;
import com.facebook.csslayout.MeasureOutput;
import com.facebook.csslayout.Spacing;

import java.util.Locale;

/**
 * Container registered as "view", laid out by css-layout: each measure pass builds a CSSNode for
 * this view and one leaf per visible child (the leaf measures the child View), computes the
 * layout, then measures every child exactly to its computed size. css-layout's defaults apply:
 * column direction, align items stretch, justify flex-start.
 */
public class FlexLayout extends ViewGroup implements ViewManager.FlexWidget {
    /**
     * The key under which ViewManager registers this class.
     */
    public static final String widgetName = "view";

    /**
     * The JS element this view was rendered from, set by ViewManager.
     */
    private JSObject JSHandle;

    @Override
    public JSObject getJSHandle() {
        return JSHandle;
    }

    @Override
    public void setJSHandle(JSObject JSHandle) {
        this.JSHandle = JSHandle;
    }

    /**
     * These are the params this view carries as a child of its parent FlexLayout, not the params
     * of its own children.
     */
    private LayoutParams flexLayoutParams;

    @Override
    public LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }

    @Override
    public void setFlexLayoutParams(LayoutParams flexLayoutParams) {
        this.flexLayoutParams = flexLayoutParams;
    }

    /**
     * layoutTree copies these onto a fresh root node on every pass.
     */
    private CSSFlexDirection flexDirection = CSSFlexDirection.COLUMN;
    private CSSAlign alignItems = CSSAlign.STRETCH;
    private CSSJustify justifyContent = CSSJustify.FLEX_START;

    public FlexLayout(Context context) {
        super(context);
    }

    /** False for containers that build their own children (a tab takes controllers). */
    public boolean autoLoadChildren() {
        return true;
    }

    public void setFlexDirection(CSSFlexDirection flexDirection) {
        this.flexDirection = flexDirection;
        // The next measure rebuilds the tree with the new value.
        requestLayout();
    }

    public void setAlignItems(CSSAlign alignItems) {
        this.alignItems = alignItems;
        requestLayout();
    }

    public void setJustifyContent(CSSJustify justifyContent) {
        this.justifyContent = justifyContent;
        requestLayout();
    }

    // "row", "center", "space-between" name the enum constants ROW, CENTER, SPACE_BETWEEN.
    private static String enumName(JSValue value) {
        return value.toString().toUpperCase(Locale.ROOT).replace('-', '_');
    }

    public void _set_flexdirection(JSValue value) {
        // valueOf throws IllegalArgumentException for an unknown name, and ViewManager logs that
        // attribute and skips it.
        setFlexDirection(CSSFlexDirection.valueOf(enumName(value)));
    }

    public void _set_alignitems(JSValue value) {
        setAlignItems(CSSAlign.valueOf(enumName(value)));
    }

    public void _set_justifycontent(JSValue value) {
        setJustifyContent(CSSJustify.valueOf(enumName(value)));
    }

    /**
     * Per child: flex, margin (all sides; marginLeft, when set, replaces the left one), alignSelf
     * (null follows alignItems), and width/height (>= 0 fixed; WRAP_CONTENT is css "auto").
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public float flex;
        public int margin;
        public int marginLeft;
        public CSSAlign alignSelf;
        /**
         * onMeasure writes these and onLayout reads them; being private, they are out of reach of
         * ViewManager's field lookup.
         */
        private int left, top;

        public LayoutParams() {
            super(WRAP_CONTENT, WRAP_CONTENT);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // A child added with any other params is converted through generateLayoutParams.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height carry over; flex, margin and alignSelf start from their defaults.
        LayoutParams lp = new LayoutParams();
        lp.width = p.width;
        lp.height = p.height;
        return lp;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec), wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec), hSize = MeasureSpec.getSize(heightMeasureSpec);
        // Only EXACTLY fixes the root size; AT_MOST and UNSPECIFIED leave it undefined, so css
        // sizes it to its content.
        CSSNode root = layoutTree(wMode == MeasureSpec.EXACTLY ? wSize : CSSConstants.UNDEFINED,
                hMode == MeasureSpec.EXACTLY ? hSize : CSSConstants.UNDEFINED);
        // AT_MOST: laid out at content size first; again at the limit when the content is larger.
        if ((wMode == MeasureSpec.AT_MOST && root.getLayoutWidth() > wSize)
                || (hMode == MeasureSpec.AT_MOST && root.getLayoutHeight() > hSize)) {
            // Example: with AT_MOST 300 and content 420 wide, the second pass fixes the width at
            // min(420, 300) = 300, while an EXACTLY height stays at its spec size.
            root = layoutTree(wMode == MeasureSpec.UNSPECIFIED ? CSSConstants.UNDEFINED : Math.min(root.getLayoutWidth(), wSize),
                    hMode == MeasureSpec.UNSPECIFIED ? CSSConstants.UNDEFINED : Math.min(root.getLayoutHeight(), hSize));
        }
        // i walks all children but n counts only the visible ones, matching the order in which
        // layoutTree added the nodes.
        for (int i = 0, n = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            CSSNode node = root.getChildAt(n++);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.left = Math.round(node.getLayoutX());
            lp.top = Math.round(node.getLayoutY());
            // Measuring exactly makes each child's measured size equal the box that onLayout
            // places it in.
            child.measure(spec(node.getLayoutWidth(), 0), spec(node.getLayoutHeight(), 0));
        }
        setMeasuredDimension(Math.round(root.getLayoutWidth()), Math.round(root.getLayoutHeight()));
    }

    private CSSNode layoutTree(float width, float height) {
        CSSNode root = new CSSNode();
        root.setFlexDirection(flexDirection);
        root.setAlignItems(alignItems);
        root.setJustifyContent(justifyContent);
        root.setStyleWidth(width);
        root.setStyleHeight(height);
        root.setPadding(Spacing.LEFT, getPaddingLeft());
        root.setPadding(Spacing.TOP, getPaddingTop());
        root.setPadding(Spacing.RIGHT, getPaddingRight());
        root.setPadding(Spacing.BOTTOM, getPaddingBottom());
        for (int i = 0, n = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            CSSNode node = new CSSNode();
            node.setFlex(lp.flex);
            node.setMargin(Spacing.ALL, lp.margin);
            // A marginLeft of 0 counts as unset, so margin 8 with marginLeft 0 still gives a left
            // margin of 8.
            if (lp.marginLeft != 0) node.setMargin(Spacing.LEFT, lp.marginLeft);
            if (lp.alignSelf != null) node.setAlignSelf(lp.alignSelf);
            // WRAP_CONTENT and MATCH_PARENT are negative, so both leave the size to css, which
            // treats it as auto.
            if (lp.width >= 0) node.setStyleWidth(lp.width);
            if (lp.height >= 0) node.setStyleHeight(lp.height);
            node.setMeasureFunction(new CSSNode.MeasureFunction() {
                @Override
                public void measure(CSSNode leaf, float width, float height, MeasureOutput out) {
                    // a size css already knows is exact; else the space offered is a limit
                    child.measure(spec(leaf.getLayoutWidth(), width), spec(leaf.getLayoutHeight(), height));
                    out.width = child.getMeasuredWidth();
                    out.height = child.getMeasuredHeight();
                }
            });
            // Nodes are added at n, so the tree keeps the visible children in order.
            root.addChildAt(node, n++);
        }
        // A new layout context and tree are used for each pass, so nothing carries over between
        // measures.
        root.calculateLayout(new CSSLayoutContext());
        return root;
    }

    private static int spec(float exact, float max) {
        if (!CSSConstants.isUndefined(exact)) {
            // The size is rounded and clamped at 0, so 99.6 becomes an exact 100.
            return MeasureSpec.makeMeasureSpec(Math.max(0, Math.round(exact)), MeasureSpec.EXACTLY);
        }
        if (!CSSConstants.isUndefined(max)) {
            return MeasureSpec.makeMeasureSpec(Math.max(0, Math.round(max)), MeasureSpec.AT_MOST);
        }
        // With neither size known, the child chooses its own size.
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Positions come from the last measure and are in this view's own coordinates, so the
            // l, t, r and b arguments are not needed.
            child.layout(lp.left, lp.top, lp.left + child.getMeasuredWidth(), lp.top + child.getMeasuredHeight());
        }
    }
}
