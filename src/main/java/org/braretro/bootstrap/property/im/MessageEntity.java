package org.braretro.bootstrap.property.im;

import java.util.Arrays;

public class MessageEntity {
	private String msgId;
	private String userId;
	private String[] receivers;
	private String ctx;
	private String filePath;
	private int flag;

	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String[] getReceivers() {
		return receivers;
	}
	public void setReceivers(String[] receivers) {
		this.receivers = receivers;
	}
	public String getCtx() {
		return ctx;
	}
	public void setCtx(String ctx) {
		this.ctx = ctx;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	@Override
	public String toString() {
		// Arrays.toString prints the receivers' contents, or null when the array is unset.
		return "MessageEntity [msgId=" + msgId + ", userId=" + userId + ", receivers=" + Arrays.toString(receivers) + ", ctx=" + ctx
				+ ", filePath=" + filePath + ", flag=" + flag + "]";
	}
}
