package com.calritec.uyaniktvlib;

/**
 * Layout resource id constants. The private constructor prevents instances.
 */
public class R$layout {
    public static final int ac_adview = 2131165184;
    public static final int ac_helpview = 2131165187;
    public static final int item_guide_header = 2131165196;
    public static final int item_guide_list = 2131165197;
    public static final int tvguide_list_row_box = 2131165219;
    private R$layout() {
    }
}
