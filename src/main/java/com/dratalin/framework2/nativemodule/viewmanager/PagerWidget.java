/*
 * A ViewPager widget named "pager" that gives endless paging from three fixed pages: an empty
 * image on each side and a FrameLayout in the middle that holds every flex child. The pager starts
 * on the middle page. When a swipe settles on a side page, it calls the script's onnextpage or
 * onpreviouspage handler, then after 100 ms jumps back to the middle without animation and fades
 * it in. Flex children that are added or removed go into the middle frame and trigger an adapter
 * refresh.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.framework2.nativemodule.ViewManager.FlexWidget;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import java.util.ArrayList;
import java.util.List;

public class PagerWidget extends ViewPager implements ViewManager.FlexWidget {
    public static final String widgetName = "pager";

    private JSObject JSHandle;

    @Override
    public JSObject getJSHandle() {
        return JSHandle;
    }

    @Override
    public void setJSHandle(JSObject JSHandle) {
        this.JSHandle = JSHandle;
    }

    private FlexLayout.LayoutParams flexLayoutParams;

    @Override
    public FlexLayout.LayoutParams getFlexLayoutParams() {
        return flexLayoutParams;
    }

    @Override
    public void setFlexLayoutParams(FlexLayout.LayoutParams flexLayoutParams) {
        this.flexLayoutParams = flexLayoutParams;
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.i("PageWidget", "onPageScrollStateChanged => " + state);
            // Only settled scrolls are handled, so a swipe runs the handler once rather than on
            // every drag step.
            if (state == SCROLL_STATE_IDLE) {	//已停止
                //当前显示的item位置，不为1说明已翻到前一页或后一页
                int index = pagerWidget.getCurrentItem();
                // Index 2 is the right page and is reported as next; index 0 is reported as
                // previous.
                if (index != 1) {

                    loadNextPage(index == 2);

                    //延迟后将当前页改回index1
                    Handler animateHandler = new Handler(Looper.getMainLooper());
                    // The reset runs on the main looper after 100 ms, and the side page stays
                    // visible until then. Returning to index 1 restores a page on both sides, so
                    // another swipe in either direction is always possible.
                    animateHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            //更改到index=1，对应在第2屏
                            pagerWidget.setCurrentItem(1, false);

                            //页面切换动画
                            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f,1.0f);
                            // After the jump, the middle page fades from transparent to opaque
                            // over 700 ms.
                            alphaAnimation.setDuration(700);
                            pagerWidget.startAnimation(alphaAnimation);
                        }
                    }, 100);

                }
            }
        }
    };

    /**
     * Set to this in the constructor; the listener uses it to read and change the current page.
     */
    private PagerWidget pagerWidget;
    private ImageView leftView;
    private ImageView rightView;
    private FrameLayout midView;
    private List<View> childViews;

    public PagerWidget(Context context) {
        super(context);
        pagerWidget = this;
        leftView = new ImageView(context);
        rightView = new ImageView(context);
        midView = new FrameLayout(context);
        // Adding the pages in the order left, middle, right fixes the page indexes 0, 1 and 2 that
        // the listener relies on.
        childViews = new ArrayList<>();
        childViews.add(leftView);
        childViews.add(midView);
        childViews.add(rightView);
        // The adapter must be set before setCurrentItem(1), so that position 1 exists.
        addOnPageChangeListener(onPageChangeListener);
        setAdapter(new SimplePagerAdapter());
        setCurrentItem(1);
    }

    void loadNextPage(boolean preOrNext) {
        JSValue jsFun;
        if (preOrNext) {
            // touchHandle must be present on the handle and convert to an object. The handler is
            // called with the handle as this and a boolean, true for next and false for previous,
            // and it is skipped when it is not an object.
            jsFun = JSHandle.property("touchHandle").toObject().property("onnextpage");
        } else {
            jsFun = JSHandle.property("touchHandle").toObject().property("onpreviouspage");
        }
        if(jsFun.isObject()) {
            jsFun.toObject().callAsFunction(JSHandle, new JSValue[]{new JSValue(JSHandle.getContext(), preOrNext)});
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        try{
            // Flex widgets go into the middle frame rather than becoming pages. Other views,
            // including the pages the adapter adds, go to the ViewPager itself, and errors are
            // printed and dropped.
            if(FlexWidget.class.isAssignableFrom(child.getClass())) {
                midView.addView(child);
                getAdapter().notifyDataSetChanged();
            }else {
                super.addView(child, index,params);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    @Override
    public void removeView(View view) {
        try{
            // Mirrors addView, but any failure here is silently ignored.
            if(FlexWidget.class.isAssignableFrom(view.getClass())) {
                midView.removeView(view);
                getAdapter().notifyDataSetChanged();
            }else {
                super.removeView(view);
            }
        }catch (Throwable e){

        }

    }

    //viewpager的适配器
    private class SimplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return childViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view =(View)object;
            container.removeView(view);
        }

        /**
         * Adds the fixed view for the position back to the pager and returns that view as its own
         * key, which isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(childViews.get(position));
            return childViews.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged destroy and re-instantiate
            // all three pages.
            return POSITION_NONE; //使notifyDataSetChanged()后所有页面重新加载
        }

    }
}
