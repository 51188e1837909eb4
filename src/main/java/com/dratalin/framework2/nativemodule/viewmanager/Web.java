/*
 * A WebView exposed to JS as the "webview" widget, with JavaScript on and a Java object registered
 * in the page as "sys". After each page load it injects a script that strips links around images
 * and makes every image tap call sys.msgSend with a rewritten image URL. That call opens
 * ImageActivity through showImage. It then calls the handle's touchHandle.onfinishload function,
 * if present.
 */
package com.dratalin.framework2.nativemodule.viewmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratalin.framework2.nativemodule.ViewManager;
import com.dratalin.framework2.nativemodule.controllermanager.ImageActivity;
import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

public class Web extends WebView implements ViewManager.FlexWidget {

    private static final String web_image_gallery_script = "(function() { var GetAbsoluteLocation, ImageGallery, atag, i, img, imgs, j, len, len1, msgSend, onImgClick, ref;ImageGallery = { name: 'UnionImageGallery', method: 'showImage:' };msgSend = function(reciever, method, argv) { return sys.msgSend({ reciever: reciever, argv: argv, method: method }); };GetAbsoluteLocation = function(element) { var offsetHeight, offsetLeft, offsetTop, offsetWidth; if (arguments.length !== 1 || element === null) { return null; } offsetTop = element.offsetTop; offsetLeft = element.offsetLeft; offsetWidth = element.offsetWidth; offsetHeight = element.offsetHeight; while (element = element.offsetParent) { offsetTop += element.offsetTop; offsetLeft += element.offsetLeft; } return { origin: { x: offsetLeft, y: offsetTop }, size: { width: offsetWidth, height: offsetHeight } }; };onImgClick = function(element) { var imageURL; imageURL = element.getAttribute('src'); return msgSend(ImageGallery.name, ImageGallery.method, { from: { __native_id: webview_id }, image: imageURL, fromRect: GetAbsoluteLocation(element) }); };imgs = document.getElementsByTagName('img');ref = document.getElementsByTagName('a'); for (i = 0, len = ref.length; i < len; i++) { atag = ref[i]; if (atag.hasAttribute('href')) { atag.removeAttribute('href'); } }for (j = 0, len1 = imgs.length; j < len1; j++) { img = imgs[j]; img.onclick = function() { return onImgClick(img); }; }}).call(this);";
    public static final String widgetName = "webview";

    private JSObject JSHandle;

    @Override
    public JSObject getJSHandle() {
        return JSHandle;
    }

    /**
     * Assigning a handle also replaces the flex layout params with a fresh default set.
     */
    @Override
    public void setJSHandle(JSObject JSHandle) {
        this.JSHandle = JSHandle;
        setFlexLayoutParams(new FlexLayout.LayoutParams());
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

    /**
     * Makes the web view take all free space along its parent's main axis.
     */
    public void clearLayoutParams(FlexLayout.LayoutParams lp) {
        lp.flex = 1.0f;
    }

    public Web(Context context) {
        super(context);
        this.getSettings().setJavaScriptEnabled(true);
        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // below API 19 images are loaded only once the page has finished
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.getSettings().setLoadsImagesAutomatically(true);
        } else {
            this.getSettings().setLoadsImagesAutomatically(false);
        }

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
                // Turns image loading back on once the page is done, for the case where the
                // constructor deferred it.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                // The injected script drops href only from links that contain an image, so taps on
                // images do not navigate. Each img gets its own click handler through an
                // immediately called wrapper. A src containing "_" is cut at its last underscore
                // and "_apphd" is appended, so "a/pic_small.jpg" becomes "a/pic_apphd".
                view.loadUrl(
                "javascript: (function() {" +
                        "var ImageGallery, atag, i, img, imgs, j, len, len1, msgSend, onImgClick, ref; " +
                        "ImageGallery = { name: 'com.dratalin.framework2.nativemodule.viewmanager.Web', method: 'showImage' }; " +
                        "msgSend = function(reciever, method, argv) {" +
                            "return sys.msgSend({ reciever: reciever, method: method, argv: argv }); " +
                        "}; " +
                        "onImgClick = function(element) {" +
                            "var imageURL; imageURL = element.getAttribute('src'); " +
                            "if (imageURL.lastIndexOf('_') >= 0) { imageURL = imageURL.substring(0, imageURL.lastIndexOf('_')).concat('_apphd'); }" +
                            "return sys.msgSend(imageURL); " +
                        "}; " +
                        "imgs = document.getElementsByTagName('img'); " +
                        "ref = document.getElementsByTagName('a'); " +
                        "for (i = 0, len = ref.length; i < len; i++) { atag = ref[i]; " +
                        "if (atag.hasAttribute('href') && atag.getElementsByTagName('img').length > 0) { " +
                            "atag.removeAttribute('href'); " +
                        "} " +
                        "} " +
                        "for (j = 0, len1 = imgs.length; j < len1; j++) { " +
                            "img = imgs[j]; img.onclick = (function(img) {" +
                                "return function() {" +
                                    "return onImgClick(img); " +
                                "}; " +
                                "})(img); " +
                        "} " +
                "}).call(this);");
                JSObject onFinishLoadFn = null;
                try {
                    onFinishLoadFn = JSHandle.property("touchHandle").toObject().property("onfinishload").toObject();
                } catch (Throwable e) {
                    // no onfinishload handler set
                }
                if ( onFinishLoadFn != null ) {
                    // The handler is called with itself as this and the widget's JS handle as its
                    // only argument.
                    onFinishLoadFn.callAsFunction(onFinishLoadFn, new JSValue[] { JSHandle } );
                }
            }
        });
        // Only methods marked @JavascriptInterface on this object can be called from page scripts
        // as sys.
        this.addJavascriptInterface(new sys(), "sys");
    }

    private class sys {
        @JavascriptInterface
        public void msgSend(String options) {
            Log.d("Web","sys extension: " + options);
            showImage(options);
        }
    }

    /**
     * Opens ImageActivity from the shared NavigationActivity, with url stored in the "url" extra.
     */
    public void showImage(String url) {
        Intent intent = new Intent();
        intent.putExtra("url",url);
        intent.setClass(NavigationActivity.shareActivity, ImageActivity.class);
        NavigationActivity.shareActivity.startActivity(intent);
    }

    /**
     * Runs script in the page through a javascript: URL; the script's result is not captured, and
     * an empty string is always returned.
     */
    public JSValue eval(JSValue script) {
        loadUrl("javascript:" + script.toString());
        return new JSValue(script.getContext(), "");
    }

    public void _set_url(JSValue url) {
        // Non-string values load an empty URL.
        loadUrl(url.isString() ? url.toString() : "");
    }

    public void _set_html(JSValue html) {
        // Non-string values load an empty HTML document with an empty base URL.
        loadDataWithBaseURL("", html.isString() ? html.toString() : "", "text/html", "UTF-8", "");
    }

    public void _set_destroy(JSValue options) {
        // Clears the page by loading an empty HTML document and then reloading; options is not
        // read.
        loadDataWithBaseURL("", "", "text/html", "UTF-8", "");
        reload();
    }

    public void _set_scrollenable(JSValue scrollenable) {
        // The overview-mode setting follows the same flag as scrolling.
        this.getSettings().setLoadWithOverviewMode(scrollenable.toBoolean());
        // without scrolling, finger moves stop here; taps still reach the page
        setOnTouchListener(scrollenable.toBoolean() ? null : (v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
    }

}
