package com.calritec.uyaniktvboxlib;

/**
 * Fixed drawable resource IDs. Each value must equal the ID the packaged resources give that
 * drawable, or a lookup shows the wrong image or fails. The class is abstract and holds only
 * constants.
 */
public abstract class R$drawable {
    public static final int ic_media_forward_1min = 2130968600;//ForwardButton
    public static final int ic_media_backward_1min = 2130968595;// Rewind Button
    public static final int fullscreen_box = 2130968589;
    public static final int originalscreen_box = 2130968636;
    public static final int ic_volume_off = 2130968618;
    public static final int ic_volume1 = 2130968615;
    public static final int ic_volume2 = 2130968616;
    public static final int ic_volume3 = 2130968617;
	public static final int ic_media_channel_down = 2130968598;
	public static final int ic_media_channel_up = 2130968599;	

	/**
	 * Speed indicator images come in three steps for each color, plus speed_zero.
	 */
	public static final int speed_green1 = 2130968644;
	public static final int speed_green2 = 2130968645;
	public static final int speed_green3 = 2130968646;
	public static final int speed_orange1 = 2130968647;
	public static final int speed_orange2 = 2130968648;
	public static final int speed_orange3 = 2130968649;
	public static final int speed_red1 = 2130968650;
	public static final int speed_red2 = 2130968651;
	public static final int speed_red3 = 2130968652;
	public static final int speed_yellow1 = 2130968653;
	public static final int speed_yellow2 = 2130968654;
	public static final int speed_yellow3 = 2130968655;
	public static final int speed_zero = 2130968656;

	public static final int restore_button = 2130968643;
	public static final int ic_media_play_box = 2130968606;
	public static final int ic_media_pause_box = 2130968604;
	public static final int purchase = 2130968641;	
}
