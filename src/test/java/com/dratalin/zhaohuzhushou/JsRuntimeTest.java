/*
 * Runs small scripts through AppRunner to check sys.msgSend. Calls to an unknown class or method
 * are skipped, a class method can open a page built from JS objects, and an element held in JS can
 * be changed from a click handler. A syntax error leaves the app running, and unZip keeps or
 * overwrites app.js according to its flag.
 */
package com.dratalin.zhaohuzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;

import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.framework2.nativemodule.viewmanager.Button;
import com.dratalin.framework2.nativemodule.viewmanager.Label;
import com.dratalin.utils.UnzipFromAssets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JsRuntimeTest {

    @Test
    public void msgSendCallsClassesAndElementsAndSkipsUnknownOnes() throws Exception {
        // The page title records whether the call to a missing class returned undefined. The
        // button's handler calls a missing method on label before _set_text, so a changed text
        // shows that the bad call did not stop the handler.
        NavigationActivity activity = AppRunner.start("""
                var label = {name: 'label', attribute: {text: 'before'}};
                var missing = sys.msgSend({reciever: 'no.such.Class', method: 'm', argv: 1});
                sys.msgSend({reciever: 'com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity',
                    method: 'pushFragment', argv: {controller: {navigationItem: {title: 'js ran ' + (missing === undefined)},
                    view: {name: 'view', children: [label, {name: 'button', attribute: {title: 'go'}, touchHandle: {onclick: function () {
                        sys.msgSend({reciever: label, method: 'noSuchMethod'});
                        sys.msgSend({reciever: label, method: '_set_text', argv: 'after'});
                    }}}]}}}});
                """);
        assertEquals("js ran true", activity.getNavigationBar().getTitleView().getText().toString());
        View page = activity.getWindow().getDecorView();
        // The label is found by its first text, before the click changes it.
        Label label = AppRunner.find(page, Label.class, "before");
        AppRunner.find(page, Button.class, "go").performClick();
        assertEquals("after", label.getText().toString());
    }

    @Test
    public void aScriptErrorIsLoggedAndTheAppRuns() throws Exception {
        // The script never finishes parsing, so no page is pushed and start returns null.
        assertNull(AppRunner.start("sys.msgSend({reciever: "));
        // MainActivity not finishing shows that the error did not close the app.
        assertEquals(false, AppRunner.main.isFinishing());
    }

    @Test
    public void unZipKeepsAnExistingFileUnlessRewriting() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getCacheDir();
        File js = new File(dir, "admin/app.js");
        js.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(js)) {
            out.write("mine");
        }
        // With rewrite off, the file written just above must survive; with rewrite on, the shipped
        // app.js replaces it, recognised by containing pushFragment.
        UnzipFromAssets.unZip(context, "admin.zip", dir.getPath(), false);
        assertEquals("mine", Files.readString(js.toPath()));
        UnzipFromAssets.unZip(context, "admin.zip", dir.getPath(), true);
        assertEquals(true, Files.readString(js.toPath()).contains("pushFragment"));
    }
}
