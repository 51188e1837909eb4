// Stand-in for the JavaScriptCore binding (not the real engine): a script error, unchecked.
package com.dratalin.webkit.javascriptcore;

public class JSException extends RuntimeException {
    public JSException(String message) {
        super(message);
    }
}
