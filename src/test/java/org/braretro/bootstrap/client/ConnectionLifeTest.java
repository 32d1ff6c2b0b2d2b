package org.braretro.bootstrap.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.braretro.bootstrap.property.im.MessageEntity;
import org.braretro.stub.ImServerStub;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionLifeTest {
	static ImServerStub stub;

	@BeforeClass
	public static void start() throws Exception {
		stub = Recorder.stub(18105);
	}

	@AfterClass
	public static void stop() {
		stub.stop();
	}

	@Test
	public void heartbeatFollowsLogin() throws Exception {
		int before = stub.heartbeats.get();
		CustomClient client = Recorder.client(18105, "lifeH", new Recorder());
		try {
			assertTrue(client.isConnected());
			// Polls for up to 3 seconds (30 times 100 ms), stopping as soon as the count moves.
			for (int i = 0; i < 30 && stub.heartbeats.get() == before; i++) {
				Thread.sleep(100);
			}
			assertEquals(before + 1, stub.heartbeats.get());
		} finally {
			Recorder.close(client);
		}
	}

	@Test
	public void refusedLoginReleasesTheChannelAndRetries() throws Exception {
		CustomClient client = Recorder.client(18105, "", new Recorder());
		try {
			assertFalse(client.isConnected());
			assertTrue(client.group.isShuttingDown());
			AbstractReqHandler first = client.abstractReqHandler;
			// Waits one reconnect period plus a second, so a retry has had time to replace the
			// handler.
			Thread.sleep(ClientConfig.RECONNECT_TIME + 1000);
			assertNotSame(first, client.abstractReqHandler);
			assertFalse(client.isConnected());
		} finally {
			Recorder.close(client);
		}
	}

	@Test
	public void messageSentWhileDownGoesOutAfterReconnect() throws Exception {
		Recorder a = new Recorder(), b = new Recorder();
		CustomClient clientA = Recorder.client(18105, "lifeA", a);
		CustomClient clientB = null;
		try {
			assertTrue(clientA.isConnected());
			int restarts = AbstractClient.restartCount;
			stub.stop();
			Thread.sleep(500);
			assertFalse(clientA.isConnected());
			stub.start();
			// the receiver logs in first, since any login sends the offline queue
			clientB = Recorder.client(18105, "lifeB", b);
			String msgId = clientA.send(Recorder.text(clientA, "lifeA", "lifeB", "offline"), a);
			assertTrue(MessageManager.offLineMsgMap.containsKey(msgId));
			MessageManager.getInstance().init(null);
			// Waits up to the reconnect period in seconds plus three for the ack.
			assertEquals(msgId, Recorder.next(a.succeeded, ClientConfig.RECONNECT_TIME / 1000 + 3));
			assertEquals("offline", ((MessageEntity) Recorder.next(b.read, 2).getBody()).getCtx());
			assertFalse(MessageManager.offLineMsgMap.containsKey(msgId));
			assertTrue(clientA.isConnected());
			assertTrue(AbstractClient.restartCount >= restarts + 1);
		} finally {
			Recorder.close(clientA);
			if (clientB != null) {
				Recorder.close(clientB);
			}
		}
	}

	@Test
	public void managerReleasesAClientThatRestartedTooOften() throws Exception {
		final CustomClient client = Recorder.client(18105, "lifeS", new Recorder());
		final BlockingQueue<Boolean> connectedAtRestart = new LinkedBlockingQueue<Boolean>();
		try {
			ClientManager.getInstance().start(client, new ClientOperation() {
				public void restart() {
					AbstractClient.restartCount = 0;
					connectedAtRestart.add(client.isConnected());
				}
			});
			// Above MAXCOUNT the test expects the manager to release the client and call restart,
			// which resets the count and reports the client as disconnected.
			AbstractClient.restartCount = ClientManager.MAXCOUNT + 1;
			assertEquals(Boolean.FALSE, Recorder.next(connectedAtRestart, 40));
		} finally {
			Recorder.close(client);
		}
	}
}
