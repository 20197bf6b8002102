package com.calritec.uyaniktvlib;

/**
 * Drawable resource id constants. The private constructor prevents instances.
 */
public class R$drawable {
    public static final int ic_stub = 2130968614;
    private R$drawable() {
    }
}
