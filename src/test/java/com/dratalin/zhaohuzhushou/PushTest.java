/*
 * Runs the app under Robolectric with a small JS page and feeds it push events as broadcasts. The
 * page registers a notification handler and has two alias buttons, and every answer is written
 * into one label, so each test reads that label to see what reached JS. Tools.notificationHandler
 * is static state, so it is cleared before each test.
 */
package com.dratalin.zhaohuzhushou;

import static cn.jpush.android.api.JPushInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;

import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.framework2.nativemodule.viewmanager.Button;
import com.dratalin.framework2.nativemodule.viewmanager.Label;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push notifications: the receiver in the manifest and Tools' JS functions. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The label's first text is the stringified return of updateAppIconBadge. The button titled
     * "set" sends an empty token and "settk" sends "tk". Each response shows as the error's type,
     * then the status, then the error code if there is one.
     */
    static final String JS = """
        var T = 'com.dratalin.zhaohuzhushou.Tools';
        var lbl = {name: 'label', attribute: {text: String(sys.msgSend({reciever: T, method: 'updateAppIconBadge', argv: {}}))}};
        function show(t) { sys.msgSend({reciever: lbl, method: '_set_text', argv: t}); }
        sys.msgSend({reciever: T, method: 'registerNotificationHandler', argv: function(info) { show(info.notificationType); }});
        function btn(tok) { return {name: 'button', attribute: {title: 'set' + tok}, touchHandle: {onclick: function() {
            sys.msgSend({reciever: T, method: 'setJPushRemoteAlias', argv: {token: tok, onResponse: function(e, r) { show(typeof e + ' ' + r.status + (e.code ? ' ' + e.code : '')); }}});
        }}}; }
        sys.msgSend({reciever: 'com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity', method: 'pushFragment',
            argv: {animated: false, controller: {navigationItem: {title: 'p'}, view: {name: 'view', children: [lbl, btn(''), btn('tk')]}}}});
        """;

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // Without this, a handler registered by an earlier test's page would still be set.
        // openedNotificationStartsMainActivity needs a received notification with no handler to
        // start nothing.
        Tools.notificationHandler = null;
    }

    /**
     * Tags the broadcast with the package name as category and an alert extra. Idling the main
     * looper makes the receiver, and anything it posts, finish before this returns.
     */
    void push(String action) {
        Intent i = new Intent(action).addCategory(app.getPackageName()).putExtra(EXTRA_ALERT, "hi");
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receivedNotificationCallsJsHandlerOnMainThread() throws Exception {
        View screen = AppRunner.start(JS).getWindow().getDecorView();
        push(ACTION_NOTIFICATION_RECEIVED);
        // no drain: the handler's _set_text has run within the main looper's turn
        assertEquals("JPushRemoteNotification", AppRunner.find(screen, Label.class, null).getText().toString());
    }

    @Test
    public void openedNotificationStartsMainActivity() throws Exception {
        AppRunner.start(null);
        push(ACTION_NOTIFICATION_RECEIVED); // no handler registered: ignored
        assertNull(shadowOf(app).getNextStartedActivity());
        push(ACTION_NOTIFICATION_OPENED);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // With the app running, MainActivity brings the running NavigationActivity forward.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        ComponentName nav = shadowOf(main).getNextStartedActivity().getComponent();
        assertEquals(NavigationActivity.class.getName(), nav.getClassName());
        // Declaring NavigationActivity singleTask is what lets the second start reuse the running
        // instance instead of creating another.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(nav, 0).launchMode);
    }

    @Test
    public void aliasAnswersSuccessForTokenAndFailureOtherwise() throws Exception {
        View screen = AppRunner.start(JS).getWindow().getDecorView();
        Label label = AppRunner.find(screen, Label.class, null);
        // String(undefined): updateAppIconBadge gave nothing back to JS.
        assertEquals("undefined", label.getText().toString());
        // An empty token gives a failure carrying INVALID_ALIAS. JPushInterface.setAlias answers
        // through a post to the main looper, so drain must run before the label changes.
        AppRunner.find(screen, Button.class, "set").performClick();
        AppRunner.drain();
        assertEquals("object fail " + INVALID_ALIAS, label.getText().toString());
        AppRunner.find(screen, Button.class, "settk").performClick();
        AppRunner.drain();
        // On success the error argument is still an object, but it has no code, so nothing follows
        // the status.
        assertEquals("object success", label.getText().toString());
    }
}
