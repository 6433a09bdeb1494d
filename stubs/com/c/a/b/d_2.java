// Plain stand-in for outside code that FrameActivity.onBackPressed calls (its source is not
// available): a() returns its one instance and b() does nothing.
package com.c.a.b;

public class d_2 {

    private static final d_2 INSTANCE = new d_2();

    public static d_2 a() {
        return INSTANCE;
    }

    public void b() {
    }
}
