package com.calritec.uyaniktvboxlib;

/**
 * Fixed view IDs. Each value must match the ID of that view in the packaged layouts, or
 * findViewById returns null. Values must be distinct, because a repeated value makes two views
 * indistinguishable.
 */
public abstract class R$id {
    public static final int gridview = 2131034156;
    
    /**
     * EditChannelsActivity null-checks this one. It uses editChannelDesc below without a check, so
     * ac_edit_channels must contain both.
     */
    public static final int editchannelslist=2131034146;
    public static final int reorderchannelslist=2131034221;
    /**
     * Reorder rows show the channel name here, while edit rows use channelNameTxt instead.
     */
    public static final int titleChannelName=2131034253;
    /**
     * Each edit row reads this twice: in getView to show the flag and in the click handler to flip
     * it. edit_channels_list_row must contain it.
     */
    public static final int checkbox_visible=2131034138;
    public static final int edit_channel_list_image=2131034145;
    /**
     * Spelled "reoder" as ReorderChannelsActiviy references it, so a rename has to change both.
     */
    public static final int reoder_channels_list_image=2131034220;
    public static final int editChannelHour=2131034144;
    public static final int editChannelDesc=2131034143;
    public static final int channelNameTxt=2131034136;
	public static final int imagecllock=2131034161;
	public static final int radio_group = 2131034216;
	public static final int radio_high = 2131034217;
	public static final int radio_normal = 2131034218;
	public static final int radio_premium = 2131034219;
	public static final int linlaProductList = 2131034177;
    /**
     * Product buttons, images and titles come in matching sets numbered 1 to 3.
     */
    public static final int button_purchase1 = 2131034127;
    public static final int button_purchase2 = 2131034128;
	public static final int button_purchase3 = 2131034129;
	public static final int product_image1 = 2131034210;
	public static final int product_image2 = 2131034211;
	public static final int product_image3 = 2131034212;
	public static final int product_title1 = 2131034213;
	public static final int product_title2 = 2131034214;
	public static final int product_title3 = 2131034215;
	
    public static final int tvguidelist = 2131034260;
    public static final int tvguidelist_box = 2131034261;
    public static final int linlaTVGuide_box = 2131034186;
    public static final int channelslist_box = 2131034137;
    public static final int txtViewChannelName = 2131034262;
    public static final int txtViewProgramInfo1 = 2131034263;
    public static final int txtViewProgramInfo2 = 2131034264;
    public static final int txtViewProgramInfo3 = 2131034265;
    public static final int tvguide_list_image = 2131034258;
    public static final int list_image = 2131034190;
    public static final int livebuttonbox = 2131034192;
    public static final int tvguidebuttonbox = 2131034259;
    public static final int activitycircleBox = 2131034118;
    public static final int linlaControlBarBottom = 2131034170;
	public static final int linlaVolumeSeekBar = 2131034187;
  	public static final int mediacontroller_progress = 2131034194;
    public static final int time_current = 2131034250;
    public static final int time_system = 2131034251;
    public static final int pause_box = 2131034207;
    public static final int linlaSubsProduct1 = 2131034182;
    public static final int linlaSubsProduct2 = 2131034183;
	public static final int linlaSubsProduct3 = 2131034184;
	public static final int button_fullscreen_box = 2131034126;
    public static final int player_surface = 2131034208;
    public static final int seekBar1 = 2131034228;    
    public static final int rew_30min = 2131034223;
    public static final int rew_5min = 2131034224;
    public static final int rew_1min = 2131034222;
    public static final int ffwd_1min = 2131034149;
    public static final int ffwd_5min = 2131034151;
    public static final int ffwd_30min = 2131034150;	
    public static final int titleTime = 2131034255;
    public static final int titleProgram = 2131034254;
    public static final int textAppName = 2131034247;
    public static final int deviceIdTextView = 2131034142;

    public static final int menu_settings=2131034199;
	public static final int menu_tvguide=2131034201;
    public static final int menu_edit_channels=2131034197;
    public static final int menu_shopping_cart=2131034200;
    public static final int menu_help=2131034198;
    public static final int menu_channels_order=2131034196;
	
    public static final int speedImageView=2131034236;
	public static final int speedPlayerImageView=2131034237;
	public static final int volumeImage = 2131034266;
	public static final int volumeValueText = 2131034267;
	public static final int channelImageView = 2131034134;
	public static final int infoArrowView=2131034163;
	public static final int waitScreen = 2131034270;
    public static final int waitInit=2131034268;
	public static final int zapChannelByNumberFragment = 2131034272;
	public static final int zapChannelByNumberTextView = 2131034274;
    public static final int toggleOptimizationButton = 2131034256;
	public static final int title=2131034252;
    public static final int subscription_privilages_text=2131034240;
    public static final int subscription_warning=2131034241;
	public static final int skipTimeFragment = 2131034233;
	public static final int skipTimeTextView = 2131034235;
}
