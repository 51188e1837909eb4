// Stand-in for the JavaScriptCore binding: a JS object, handed on to Rhino (org.mozilla:rhino).
package com.dratalin.webkit.javascriptcore;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSObject extends JSValue {

    /** A JS function whose body is Java. */
    public interface Callback {
        JSValue call(JSValue[] args);
    }

    JSObject(JSContext ctx, Scriptable object) {
        super(ctx, object);
    }

    public JSObject(JSContext ctx) {
        super(ctx, ctx.run(cx -> cx.newObject(ctx.scope())));
    }

    public JSObject(final JSContext ctx, final Callback fn) {
        super(ctx, new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                JSValue[] argv = new JSValue[args.length];
                for (int i = 0; i < args.length; i++) {
                    argv[i] = new JSValue(ctx, args[i]);
                }
                // The engine is free for other threads while Java runs, as JavaScriptCore drops its lock.
                JSValue result = ctx.unlocked(() -> fn.call(argv));
                return toJS(result);
            }
        });
    }

    Scriptable scriptable() {
        return (Scriptable) value;
    }

    public JSValue property(String name) {
        return context.run(cx -> {
            Object v = ScriptableObject.getProperty(scriptable(), name);
            return wrap(v == Scriptable.NOT_FOUND ? null : v);
        });
    }

    public void property(String name, Object value) {
        context.run(cx -> {
            ScriptableObject.putProperty(scriptable(), name, toJS(value));
            return null;
        });
    }

    public JSValue propertyAtIndex(int index) {
        return context.run(cx -> {
            Object v = ScriptableObject.getProperty(scriptable(), index);
            return wrap(v == Scriptable.NOT_FOUND ? null : v);
        });
    }

    public String[] propertyNames() {
        return context.run(cx -> {
            Object[] ids = scriptable().getIds();
            String[] names = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                names[i] = String.valueOf(ids[i]);
            }
            return names;
        });
    }

    public JSValue callAsFunction(JSObject thiz, JSValue[] args) {
        return context.run(cx -> {
            if (!(value instanceof Function)) {
                throw new JSException("not a function");
            }
            Object[] argv = new Object[args == null ? 0 : args.length];
            for (int i = 0; i < argv.length; i++) {
                argv[i] = toJS(args[i]);
            }
            Scriptable self = thiz == null ? context.scope() : thiz.scriptable();
            return wrap(((Function) value).call(cx, context.scope(), self, argv));
        });
    }

    JSValue wrap(Object v) {
        return v instanceof Scriptable ? new JSObject(context, (Scriptable) v) : new JSValue(context, v);
    }
}
