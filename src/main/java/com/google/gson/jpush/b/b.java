/*
 * Implements u's a(...) for an argument of type a: an h instance is handled by its o() method,
 * otherwise the integer field i is read, computed through a.access$5600 when it is 0, and the
 * values 13, 12 and 14 are rewritten as 9, 8 and 10. Any other value throws an
 * IllegalStateException whose text joins four fixed fragments with values taken from the argument.
 * The fragments are built once by the static initializer and kept in messageParts.
 */
package com.google.gson.jpush.b;

import com.google.gson.jpush.internal.a.h;
import com.google.gson.jpush.internal.u;

final class b  extends u {
    /**
     * Filled with four fragments at class load; the message uses them in the order 0, 2, 3, 1.
     */
    private static final String[] messageParts;
    @Override
    public final void a(a jsonReader) {
        if (jsonReader instanceof h) {
            ((h) jsonReader).o();
        } else {
            int i = jsonReader.i;
            // The value from access$5600 is kept only in the local i; the field is written back
            // only in the three matched cases.
            if (i == 0) {
                i = a.access$5600(jsonReader);
            }
            // For example, i equal to 13 sets the field to 9; 12 and 14 map the same way to 8 and
            // 10.
            if (i == 13) {
                jsonReader.i = 9;
            } else if (i == 12) {
                jsonReader.i = 8;
            } else if (i == 14) {
                jsonReader.i = 10;
            } else {
                // Fragments alternate with f(), access$6400, u() and q() of the argument.
                throw new IllegalStateException(new StringBuilder(messageParts[0]).append(jsonReader.f()).append(messageParts[2]).append(a.access$6400(jsonReader)).append(messageParts[3]).append(jsonReader.u()).append(messageParts[1]).append(jsonReader.q()).toString());
            }
        }
    }

    // Decodes the fragments of the error message thrown above.
    static {
        String[] parts = new String[4];
        // step and slot drive a small state machine: starting from step -1, each finished string
        // goes into parts[slot], then slot and step advance, so results land in slots 0, 1, 2 and
        // 3, and step 2 ends the loop.
        int step = -1;
        String encoded = "";
        int slot = 0;
        String[] result = parts;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            boolean skipXor;
            if (length <= 1) {
                pos = 0;
                skipXor = false;
            } else {
                pos = 0;
                skipXor = true;
            }
            while (true) {
                if (!skipXor) {
                    int keyIndex = pos;
                    char[] buffer = chars;
                    while (true) {
                        char current = buffer[pos];
                        int key;
                        // Each character is XORed in place with one of five key characters chosen
                        // by position mod 5, so the key repeats every five characters; position 7,
                        // for instance, uses case 2.
                        switch (keyIndex % 5) {
                            case 0:
                                key = '\u0018';
                                break;
                            case 1:
                                key = '\u0015';
                                break;
                            case 2:
                                key = '\u007f';
                                break;
                            case 3:
                                key = '_';
                                break;
                            default:
                                key = '3';
                                break;
                        }
                        buffer[pos] = (char) (key ^ current);
                        pos = keyIndex + 1;
                        // With a nonzero length this leaves after one character, returning to the
                        // length check that decides whether another pass is needed.
                        if (length != 0) {
                            break;
                        }
                        buffer = chars;
                        keyIndex = pos;
                        pos = length;
                    }
                    skipXor = true;
                    continue;
                }
                if (length <= pos) {
                    // Once pos reaches the length, the finished characters are interned and stored
                    // according to step.
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
                            parts[slot] = value;
                            encoded = "";
                            slot = 2;
                            parts = result;
                            step = 1;
                            continue outer;
                        case 1:
                            parts[slot] = value;
                            slot = 3;
                            parts = result;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            parts[slot] = value;
                            break outer;
                        default:
                            parts[slot] = value;
                            encoded = "";
                            slot = 1;
                            parts = result;
                            step = 0;
                            continue outer;
                    }
                }
                skipXor = false;
            }
        }
        messageParts = result;
    }
}
