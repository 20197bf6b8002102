package androidx.core;

public abstract class R$id {

	public static final int tag_unhandled_key_event_manager;
	public static final int tag_unhandled_key_listeners;

	static {
		// Generated resource identifiers. The values must match the app's compiled resource table.
		tag_unhandled_key_event_manager = 0x7f050083;
		tag_unhandled_key_listeners = 0x7f050084;
	}
}
