/*
 * Holds the single byte that marks which kind of message a Message carries.
 */
package org.braretro.bootstrap.property;

public class Header {
	/**
	 * Stays 0 until set, which matches no MessageType value().
	 */
	private byte type;

	public byte getType() {
		return type;
	}
	public void setType(byte type) {
		this.type = type;
	}
	@Override
	public String toString() {
		return "Header [type=" + type + "]";
	}
}
