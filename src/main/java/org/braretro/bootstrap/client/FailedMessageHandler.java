/*
 * Contract for keeping messages that failed to send, keyed by msgId: count, fetch, add, remove,
 * list them, and resend one over a channel.
 */
package org.braretro.bootstrap.client;

import io.netty.channel.Channel;

import java.util.List;

import org.braretro.bootstrap.property.Message;

public interface FailedMessageHandler {
	int getFailedMsgSize();
	Message getFailedMessage(String msgId);
	void removeFailed(String msgId);
	void addFailed(String msgId,Message message);
	List<Message> listFailedMessage();
	void reSend(Channel channel,String msgId);
}
