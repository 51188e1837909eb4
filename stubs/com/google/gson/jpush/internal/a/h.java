// Stand-in for an internal type of the JPush SDK (a JSON tree reader), with only what b.java uses.
package com.google.gson.jpush.internal.a;

public abstract class h extends com.google.gson.jpush.b.a {
    public abstract void o();
}
