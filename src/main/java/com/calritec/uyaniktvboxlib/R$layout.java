package com.calritec.uyaniktvboxlib;

/**
 * Fixed layout resource IDs. Each must match the packaged layout, or setContentView and inflate
 * load the wrong one.
 */
public abstract class R$layout {
    public static final int ac_store_manager = 2131165190;
    public static final int ac_channel_list_box = 2131165185;
    public static final int channel_list_row_box = 2131165191;
    public static final int item_grid_image_box = 2131165195;
	public static final int tvguide_list_row = 2131165218;

    public static final int ac_edit_channels = 2131165186; //EditChannelsActivity
    /**
     * The edit and reorder adapters inflate these row layouts for each list row.
     */
    public static final int edit_channels_list_row = 2131165192;
	public static final int ac_reorder_channels = 2131165188; //ReorderChannelsActiviy
    public static final int reoder_channels_list_row = 2131165217;
    public static final int ac_settings = 2131165189;
    public static final int fragment_zap_channel_by_number_text = 2131165194;
	public static final int fragment_skip_text = 2131165193;
	
	public static final int tvguide_list_view = 2131165220;
    public static final int media_controller_box = 2131165199;
    public static final int playing_info_box = 2131165216;
	public static final int mediaplayer = 2131165200;
	
	
}
