package org.braretro.bootstrap.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.braretro.bootstrap.property.Message;
import org.braretro.bootstrap.property.im.MessageEntity;
import org.braretro.stub.ImServerStub;
import org.junit.Test;

public class SendReceiveTest {
	@Test
	public void twoTextMessagesAreAckedAndReadByTheReceiver() throws Exception {
		ImServerStub stub = Recorder.stub(18085);
		Recorder a = new Recorder();
		Recorder b = new Recorder();
		CustomClient clientA = Recorder.client(18085, "userA", a);
		CustomClient clientB = Recorder.client(18085, "userB", b);
		try {
			assertTrue(clientA.isConnected());
			Message first = Recorder.text(clientA, "userA", "userB", "first");
			Message second = Recorder.text(clientA, "userA", "userB", "中文 second");
			String firstId = clientA.send(first, a);
			String secondId = clientA.send(second, a);
			assertNotEquals(firstId, secondId);
			assertEquals(32, firstId.length());

			// Acks go into a set because their order is not checked.
			Set<String> acked = new HashSet<String>();
			acked.add(Recorder.next(a.succeeded, 5));
			acked.add(Recorder.next(a.succeeded, 5));
			assertEquals(new HashSet<String>(java.util.Arrays.asList(firstId, secondId)), acked);
			MessageEntity read = (MessageEntity) Recorder.next(b.read, 5).getBody();
			assertEquals("first", read.getCtx());
			assertEquals("userA", read.getUserId());
			read = (MessageEntity) Recorder.next(b.read, 5).getBody();
			assertEquals("中文 second", read.getCtx());
			assertEquals(secondId, read.getMsgId());
			// A one-second poll giving null shows no message was acked twice.
			assertEquals(null, Recorder.next(a.succeeded, 1));
		} finally {
			// Closing in finally frees the ports even when an assertion fails.
			Recorder.close(clientA, clientB);
			stub.stop();
		}
	}
}
