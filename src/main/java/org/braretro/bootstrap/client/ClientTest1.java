/*
 * Manual run of one client under key "xyz". It connects to the host from the im.host system
 * property (with a default) on port 8085, prints each received message and sends two text messages
 * to "bbb". Passing flag true starts the periodic release thread. Each send follows a one-second
 * pause; if the channel is not open by then, push keeps the message in the offline map instead of
 * writing it.
 */
package org.braretro.bootstrap.client;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.braretro.bootstrap.MessageType;
import org.braretro.bootstrap.property.Header;
import org.braretro.bootstrap.property.Message;
import org.braretro.bootstrap.property.im.MessageEntity;

public class ClientTest1 {
	static int index = 0;
	static ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1000);
	public static void main(String[] args) throws Exception {
		Thread.sleep(100);
		final CustomClient customClient = new CustomClient(true).register(System.getProperty("im.host", "203.0.113.10"), 8085, "xyz");
		customClient.addListener(new MessageListener() {
			@Override
			public void read(Message message) {
				System.out.println(message.toString());
			}
		});
		customClient.init();
        Message message = buildMessage(customClient);
        Thread.sleep(1000);
        customClient.send(message);
        Thread.sleep(1000);
        customClient.send(buildMessage(customClient));
	}
	private static Message buildMessage(CustomClient customClient) {
		Message message = new Message();
		Header header = new Header();
 		header.setType(MessageType.TXT_MESSAGE.value());
 		MessageEntity msg = new MessageEntity();
 		msg.setUserId("xyz");
 		msg.setReceivers(new String[]{"bbb"});
 		msg.setCtx("中文怎么了!");
 		// push rejects an empty msgId, so each message takes a fresh id from the shared
 		// MessageManager.
 		msg.setMsgId(customClient.getSerialId());
 		message.setBody(msg);
 		message.setHeader(header);
 		return message;
	}
}
