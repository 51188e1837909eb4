// Stand-in for an internal type of the JPush SDK (its JSON reader), with only what b.java uses.
// Nothing here reads JSON: the accessors are not available in this stand-in.
package com.google.gson.jpush.b;

public abstract class a {
    public int i;

    public abstract Object f();

    public abstract int u();

    public abstract String q();

    public static int access$5600(a reader) {
        throw new UnsupportedOperationException("JPush SDK stand-in");
    }

    public static int access$6400(a reader) {
        throw new UnsupportedOperationException("JPush SDK stand-in");
    }
}
