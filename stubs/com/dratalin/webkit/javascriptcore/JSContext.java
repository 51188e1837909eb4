// Stand-in for the JavaScriptCore binding: a JS context (global object), handed on to Rhino
// (org.mozilla:rhino), interpreted. One lock serialises every use of the engine across threads.
package com.dratalin.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

public class JSContext extends JSObject {
    private static final ReentrantLock lock = new ReentrantLock();

    public JSContext() {
        super(null, (Scriptable) null);
        context = this;
        value = run(cx -> cx.initStandardObjects());
    }

    Scriptable scope() {
        return (Scriptable) value;
    }

    public JSValue evaluateScript(String script, String sourceURL) {
        return run(cx -> wrap(cx.evaluateString(scope(), script, sourceURL, 1, null)));
    }

    <T> T run(Function<Context, T> body) {
        lock.lock();
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            return body.apply(cx);
        } catch (RhinoException e) {
            throw new JSException(e.getMessage());
        } finally {
            Context.exit();
            lock.unlock();
        }
    }

    /** Runs Java code called from JS with the engine lock fully released, then takes it back. */
    <T> T unlocked(Callable<T> body) {
        int holds = lock.getHoldCount();
        for (int i = 0; i < holds; i++) {
            lock.unlock();
        }
        try {
            return body.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new JSException(e.toString());
        } finally {
            for (int i = 0; i < holds; i++) {
                lock.lock();
            }
        }
    }
}
