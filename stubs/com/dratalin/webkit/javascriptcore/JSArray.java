// Stand-in for the JavaScriptCore binding: a JS array, handed on to Rhino (org.mozilla:rhino).
package com.dratalin.webkit.javascriptcore;

import org.mozilla.javascript.Scriptable;

public class JSArray extends JSObject {

    public JSArray(Object valueRef, JSContext ctx) {
        super(ctx, (Scriptable) valueRef);
    }

    public int length() {
        return property("length").toNumber().intValue();
    }

    public JSValue get(int index) {
        return propertyAtIndex(index);
    }
}
