/*
 * Holds one app-wide instance, made by initExternalAPI, with the application and the script root
 * path; shareInstance answers null until that call. start reads a script file whole as UTF-8,
 * builds a fresh JSContext, puts a sys object on it and evaluates the script. Each sys.msgSend
 * call from the script lands in msgSend, which resolves the target method by reflection and wraps
 * the invocation in a FutureTask. The task runs on the main thread, inline if already there or
 * else posted through JSLooper.AsyncMain, and the calling thread blocks until it finishes.
 */
package com.dratalin.framework2;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.dratalin.framework2.utils.ObjcCache;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;

/**
 * Runs the JS app and answers its sys.msgSend({reciever, method, argv}) calls: a class name calls
 * its public static JSValue method(JSContext, JSValue); an object carrying __native_id calls
 * method(JSValue), or method(), on the native object ObjcCache holds under that id. Every call
 * runs on the main thread, the JS thread waiting for its answer.
 */
public class ExternalAPI {
    private static final String TAG = "ExternalAPI";
    /**
     * Set only by initExternalAPI; a second call replaces the instance.
     */
    private static ExternalAPI instance;

    private final Application application;
    private final String rootPath;
    /**
     * Created anew by each start call; class-name receivers get this context as their first
     * argument.
     */
    private JSContext context;

    private ExternalAPI(Application application, String rootPath) {
        this.application = application;
        this.rootPath = rootPath;
    }

    public static void initExternalAPI(Application application, String rootPath) {
        instance = new ExternalAPI(application, rootPath);
    }

    public static ExternalAPI shareInstance() {
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    public String getRootPath() {
        return rootPath;
    }

    /**
     * Runs the script in a new JS context that offers sys.msgSend. A script error is logged.
     */
    public void start(String scriptPath) {
        try {
            File file = new File(scriptPath);
            // The buffer is sized to the file length so that readFully reads the whole script in
            // one pass.
            byte[] script = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(script);
            }
            context = new JSContext();
            JSObject sys = new JSObject(context);
            sys.property("msgSend", new JSObject(context, new JSObject.Callback() {
                @Override
                public JSValue call(JSValue[] args) {
                    // With no arguments, a value wrapping null stands in for the options, so
                    // args[0] is never read out of range.
                    return msgSend(args.length > 0 ? args[0] : new JSValue(context, null));
                }
            }));
            // sys goes on the global object before evaluation, so the script can call sys.msgSend
            // from its first line.
            context.property("sys", sys);
            context.evaluateScript(new String(script, "UTF-8"), scriptPath);
        } catch (Exception e) {
            Log.e(TAG, "script " + scriptPath + " failed", e);
        }
    }

    /**
     * An unknown class, id or method is logged and answers undefined (null).
     */
    private JSValue msgSend(JSValue options) {
        String method = null;
        try {
            JSObject opts = options.toObject();
            JSValue reciever = opts.property("reciever");
            JSValue argv = opts.property("argv");
            // method is declared outside the try so that the catch can name it in the log; it is
            // null if reading the options failed.
            method = opts.property("method").toString();
            Object target = null;
            Method m;
            Object[] params;
            if (reciever.isObject()) {
                target = ObjcCache.nativeOBJ(reciever.toObject().property("__native_id").toString());
                try {
                    // The one-argument form is tried first, and argv is dropped only when that
                    // form is missing; BarItem._set_badge(JSValue), for example, matches the first
                    // lookup.
                    m = target.getClass().getMethod(method, JSValue.class);
                    params = new Object[]{argv};
                } catch (NoSuchMethodException e) {
                    m = target.getClass().getMethod(method);
                    params = new Object[0];
                }
            } else {
                // For a static call target stays null, which Method.invoke ignores for static
                // methods.
                m = Class.forName(reciever.toString()).getMethod(method, JSContext.class, JSValue.class);
                params = new Object[]{context, argv};
            }
            final Object receiver = target;
            final Method call = m;
            final Object[] args = params;
            FutureTask<Object> task = new FutureTask<>(() -> call.invoke(receiver, args));
            // When already on the main thread the task runs inline, because posting it and then
            // waiting would block the main looper on itself.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run();
            } else {
                JSLooper.AsyncMain(task);
            }
            // This blocks until the main thread has run the call; an exception thrown there comes
            // back wrapped in ExecutionException.
            Object result = task.get();
            // A void method, or one returning anything other than a JSValue, answers null.
            return result instanceof JSValue ? (JSValue) result : null;
        } catch (Exception e) {
            // A failing invoke arrives as an ExecutionException wrapping an
            // InvocationTargetException, so unwrapping it twice logs the method's own exception.
            Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e;
            Log.e(TAG, "msgSend " + method + " failed", cause);
            return null;
        }
    }
}
