// Stand-in for an internal type of the JPush SDK, with only what com/google/gson/jpush/b/b.java uses.
package com.google.gson.jpush.internal;

public abstract class u {
    public abstract void a(com.google.gson.jpush.b.a jsonReader);
}
