package com.dratalin.framework2.nativemodule.controllermanager;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A page made from a JS controller {view, navigationItem, tabBarItem}. It is registered in
 * ObjcCache under native_id, which is also written into controller.__native_id.
 */
public class Fragment extends android.app.Fragment {

    public interface LifecycleListener {
        void onViewDidAppear(Fragment fragment);

        void onViewDisappear(Fragment fragment);
    }

    /**
     * Root view of each created page, so findFragment can walk up to it.
     */
    private static final Map<View, WeakReference<Fragment>> rootViews = new WeakHashMap<>();

    private JSObject controller;
    private String native_id;
    private NavigationItem navigationItem;
    private BarItem tabBarItem;
    private final Map<View, LifecycleListener> lifecycleListeners = new LinkedHashMap<>();

    /**
     * Needed by Android to re-create the fragment; such an instance has no controller.
     */
    public Fragment() {
    }

    public Fragment(JSObject controller) {
        this.controller = controller;
        this.native_id = ObjcCache.nativeID(this);
        controller.property("__native_id", native_id);
        // A missing item is read as an empty one, so every page has a bar item with defaults.
        JSValue item = controller.property("navigationItem");
        this.navigationItem = new NavigationItem(item.isObject() ? item.toObject() : new JSObject(controller.getContext()));
        JSValue tabItem = controller.property("tabBarItem");
        this.tabBarItem = new BarItem(tabItem.isObject() ? tabItem.toObject() : new JSObject(controller.getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (controller == null) {
            return null;
        }
        JSObject view = controller.property("view").toObject();
        view.property("__context_id", native_id);
        View root = ViewManager.renderElement(getActivity(), view);
        rootViews.put(root, new WeakReference<>(this));
        return root;
    }

    public String getNative_id() {
        return native_id;
    }

    public NavigationItem getNavigationItem() {
        return navigationItem;
    }

    /**
     * Shown on the bar at once when this page is the top back stack entry.
     */
    public void setNavigationItem(NavigationItem navigationItem) {
        this.navigationItem = navigationItem;
        NavigationActivity activity = NavigationActivity.shareActivity;
        if (activity != null) {
            FragmentManager fm = activity.getFragmentManager();
            int count = fm.getBackStackEntryCount();
            if (count > 0 && fm.getBackStackEntryAt(count - 1).getName().equals(native_id)) {
                activity.getNavigationBar().setItem(navigationItem);
            }
        }
    }

    public BarItem getTabBarItem() {
        return tabBarItem;
    }

    public void onViewDidAppear() {
        for (LifecycleListener listener : new ArrayList<>(lifecycleListeners.values())) {
            listener.onViewDidAppear(this);
        }
    }

    public void onViewDisappear() {
        for (LifecycleListener listener : new ArrayList<>(lifecycleListeners.values())) {
            listener.onViewDisappear(this);
        }
    }

    public void updateNavigationBarItem() {
        NavigationActivity.shareActivity.getNavigationBar().setItem(navigationItem);
    }

    /**
     * One listener per view; registering again for the same view replaces it.
     */
    public void registerLifecycleListener(View view, LifecycleListener listener) {
        lifecycleListeners.put(view, listener);
    }

    /**
     * The page whose root view is the view itself or its nearest ancestor, or null.
     */
    public static Fragment findFragment(View view) {
        View v = view;
        while (v != null) {
            WeakReference<Fragment> ref = rootViews.get(v);
            if (ref != null) {
                return ref.get();
            }
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return null;
    }
}
