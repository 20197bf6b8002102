package com.calritec.uyaniktvlib;

/**
 * String resource id constants. These are lookup ids, not the text itself. The private constructor
 * prevents instances.
 */
public class R$string {
    public static final int channels_file_name = 2131296272;
    public static final int favorites_file_name = 2131296308;
    public static final int request_sc_url = 2131296334;
    public static final int tvguide_file_name = 2131296357;
    public static final int usermessage_dialog_error = 2131296362;
    public static final int usermessage_dialog_info = 2131296365;
    public static final int usermessage_dialog_ok = 2131296368;
    public static final int usermessage_no_uid = 2131296372;
    private R$string() {
    }
}
