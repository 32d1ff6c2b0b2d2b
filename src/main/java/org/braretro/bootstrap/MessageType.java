package org.braretro.bootstrap;

/**
 * Message types; value() is the byte kept in Header.type.
 */
public enum MessageType {
	LOGIN_REQ((byte) 1), LOGIN_RESP((byte) 2), FAILED_LOGIN((byte) 3), HEARTBEAT_REQ((byte) 4), HEARTBEAT_RESP((byte) 5), TXT_MESSAGE((byte) 6), CLIENT_MESSAGE_RESP((byte) 7);
	private final byte value;
	private MessageType(byte value) {
		this.value = value;
	}
	public byte value() {
		return value;
	}
}
