package org.braretro.bootstrap.client;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.braretro.bootstrap.MessageType;
import org.braretro.bootstrap.property.Header;
import org.braretro.bootstrap.property.Message;
import org.braretro.bootstrap.property.im.MessageEntity;
import org.braretro.stub.ImServerStub;

/**
 * Test helper: records what a client's operation and listener are given, and builds clients and
 * messages against the stand-in.
 */
class Recorder implements ResultOperation, MessageListener {
	final BlockingQueue<String> succeeded = new LinkedBlockingQueue<String>();
	final BlockingQueue<String> failed = new LinkedBlockingQueue<String>();
	final BlockingQueue<Message> read = new LinkedBlockingQueue<Message>();

	public void doInSuccess(String msgId) {
		succeeded.add(msgId);
	}
	public void doInFailed(String msgId) {
		failed.add(msgId);
	}
	public void read(Message message) {
		read.add(message);
	}

	static <T> T next(BlockingQueue<T> queue, long seconds) throws InterruptedException {
		// Gives null once the timeout passes, which tests use to show that nothing arrived.
		return queue.poll(seconds, TimeUnit.SECONDS);
	}

	static ImServerStub stub(int port) throws InterruptedException {
		// The HTTP port is one above the IM port, e.g. 18095 gives 18096, the port
		// FailedMessagesTest uploads to.
		return new ImServerStub(port, port + 1, new File("target/stub-files-" + port)).start();
	}

	/** A logged-in client, or one that is still trying when the stand-in refuses or is down. */
	static CustomClient client(int port, String user, MessageListener listener) throws InterruptedException {
		CustomClient client = new CustomClient(false).register("127.0.0.1", port, user);
		// The listener is added before init, so messages arriving right after login are recorded.
		client.addListener(listener);
		client.init();
		// Gives the login one second; callers check isConnected themselves, since a refused or
		// failed login still returns the client.
		Thread.sleep(1000);
		return client;
	}

	static void close(CustomClient... clients) {
		for (CustomClient client : clients) {
			client.setStop(true);
			client.release();
		}
	}

	static Message text(CustomClient client, String from, String to, String ctx) {
		Header header = new Header();
		header.setType(MessageType.TXT_MESSAGE.value());
		MessageEntity entity = new MessageEntity();
		entity.setMsgId(client.getSerialId());
		entity.setUserId(from);
		entity.setReceivers(new String[] { to });
		entity.setCtx(ctx);
		Message message = new Message();
		message.setHeader(header);
		message.setBody(entity);
		return message;
	}
}
