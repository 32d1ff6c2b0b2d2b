package org.braretro.bootstrap.property.im;

/**
 * data holds the JSON of a MessageEntity, or the acked msgId in CLIENT_MESSAGE_RESP.
 */
public class Body {
	private int flag;
	private String data;

	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	@Override
	public String toString() {
		return "Body [flag=" + flag + ", data=" + data + "]";
	}
}
