// Stand-in for the JavaScriptCore binding: a JS value, handed on to Rhino (org.mozilla:rhino).
package com.dratalin.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSValue {
    protected JSContext context;
    protected Object value;

    public JSValue(JSContext ctx, Object javaValue) {
        this.context = ctx;
        this.value = toJS(javaValue);
    }

    static Object toJS(Object javaValue) {
        if (javaValue instanceof JSValue) {
            return ((JSValue) javaValue).value;
        }
        if (javaValue instanceof Number && !(javaValue instanceof Double)) {
            return ((Number) javaValue).doubleValue();
        }
        return javaValue == null ? Undefined.instance : javaValue;
    }

    public boolean isString() {
        return value instanceof CharSequence;
    }

    public boolean isObject() {
        return value instanceof Scriptable;
    }

    public boolean isBoolean() {
        return value instanceof Boolean;
    }

    @Override
    public String toString() {
        return context.run(cx -> Context.toString(value));
    }

    public Double toNumber() {
        return context.run(cx -> Context.toNumber(value));
    }

    public Boolean toBoolean() {
        return context.run(cx -> Context.toBoolean(value));
    }

    public JSObject toObject() {
        if (this instanceof JSObject) {
            return (JSObject) this;
        }
        return context.run(cx -> new JSObject(context, Context.toObject(value, context.scope())));
    }

    public Object valueRef() {
        return value;
    }

    public JSContext getContext() {
        return context;
    }
}
