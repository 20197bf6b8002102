package com.calritec.uyaniktvboxlib;

/**
 * Fixed string resource IDs. Each must match the packaged string, or getString returns other text
 * or throws for an unknown ID. Entries are not in value order, as box_purchase_button_title at the
 * end shows.
 */
public abstract class R$string {
	
	public static final int action_add_subs=2131296256;
	public static final int action_cancel_subs=2131296257;
	public static final int action_query_subs=2131296259;
	public static final int action_trial_subs=2131296260;
	/**
	 * Both channel adapters use this as a String.format pattern with one argument, the "csip"
	 * preference, which is empty when unset. A pattern needing more arguments throws
	 * MissingFormatArgumentException while rows are drawn.
	 */
	public static final int base_image_url=2131296264;
	public static final int channels_file_name=2131296272;
	public static final int channels_version_url=2131296273;
	/**
	 * The description and title shown by EditChannelsActivity.
	 */
	public static final int edit_channels_desc=2131296283;
	public static final int edit_channels_title=2131296284;
	public static final int error_message_apk_install_failed=2131296285; 
	public static final int error_message_connection_failed=2131296286;
	public static final int error_message_device_not_supported=2131296287;
	public static final int error_message_duplicate_trial=2131296288;
	public static final int error_message_idle_notice=2131296294;
	public static final int error_message_idle_timeout=2131296295; 
	public static final int error_message_product_not_found=2131296296;
	public static final int error_message_purchase_rejected=2131296300;
	public static final int error_message_server_conn_failed=2131296302;
	public static final int error_message_trial_failed=2131296304;
	public static final int error_message_unexpected=2131296305;
	public static final int error_message_uyanik_connection_failed=2131296306;
	public static final int error_message_verification_failed_box=2131296307;
	public static final int help_url=2131296311;
	public static final int login_url=2131296315;  
	public static final int message_url=2131296320;
	public static final int play_channel_url=2131296321;
	public static final int premium_subscription_expired_reminder=2131296322;
	public static final int premium_subscription_expiring_reminder=2131296323;
	public static final int purchase_alert_dialog_message=2131296325;
	public static final int purchase_alert_dialog_ok=2131296326;
	public static final int purchase_alert_dialog_title=2131296327;
	/**
	 * The title shown by ReorderChannelsActiviy.
	 */
	public static final int reorder_channels_title=2131296333;
	public static final int server_info_url_1=2131296335;
	public static final int server_info_url_2=2131296336;
	public static final int server_info_url_3=2131296337;
	public static final int server_info_url_4=2131296338;
	public static final int settings_title=2131296344; 
	public static final int subs_extension_info=2131296346; 
	public static final int subscription_error=2131296347;
	public static final int subscription_expired_reminder=2131296348;
	public static final int subscription_expiring_reminder=2131296349;
	public static final int subscription_offer=2131296350;
	public static final int subscription_offer_premium=2131296352;
	public static final int successful_purchase_message=2131296355;
	public static final int successful_trial_message=2131296356;
	public static final int tvguide_no_programs=2131296358;
	public static final int tvguide_title=2131296360;
	public static final int tvguide_url=2131296361;
	public static final int usermessage_dialog_error=2131296362;
	public static final int usermessage_dialog_exit_info=2131296363;
	public static final int usermessage_dialog_exit_title=2131296364;
	public static final int usermessage_dialog_info=2131296365;
	public static final int usermessage_dialog_no=2131296366;
	public static final int usermessage_dialog_notify=2131296367;
	public static final int usermessage_dialog_ok=2131296368;
	public static final int usermessage_dialog_title=2131296370;
	public static final int usermessage_dialog_yes=2131296371;
	public static final int usermessage_no_usage_without_subs=2131296373;
	public static final int valid_premium_subs_info_text_box=2131296374; 
	public static final int valid_subs_info_text_box=2131296375; 
	public static final int version_file_name=2131296376;

	public static final int box_purchase_button_title=2131296266; 
}
