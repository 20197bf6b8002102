package com.calritec.uyaniktvlib;

/**
 * View id constants. The private constructor prevents instances.
 */
public class R$id {
    public static final int adView = 2131034119;
    public static final int helpView = 2131034157;
    public static final int list_content_name = 2131034188;
    public static final int list_content_time = 2131034189;
    public static final int separator = 2131034229;
    private R$id() {
    }
}
