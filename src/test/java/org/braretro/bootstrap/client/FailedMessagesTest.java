package org.braretro.bootstrap.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.braretro.bootstrap.property.Message;
import org.braretro.bootstrap.property.im.MessageEntity;
import org.braretro.stub.ImServerStub;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * All messages share one FAILEDTIME wait while the stand-in does not answer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FailedMessagesTest {
	static final String FILE_SERVER_PATH = "http://127.0.0.1:18096/files/";
	static ImServerStub stub;
	static CustomClient clientA, clientB;
	static Recorder a = new Recorder(), b = new Recorder();
	static File file;
	static String text1, text2, file1, file2, file4;

	@BeforeClass
	public static void sendWhileTheStandInDoesNotAnswer() throws Exception {
		// sendFailMap is static; clearing it keeps the expected count of 5 to this class's
		// messages.
		MessageManager.sendFailMap.clear();
		stub = Recorder.stub(18095);
		clientA = Recorder.client(18095, "failA", a);
		clientB = Recorder.client(18095, "failB", b);
		clientA.rootFilePath = "http://127.0.0.1:18096/upload";
		clientA.fileServerPath = FILE_SERVER_PATH;
		file = File.createTempFile("upload", ".txt");
		// Multi-byte UTF-8 content makes the byte comparison in assertFileDelivered cover
		// encoding.
		Files.write(file.toPath(), "file body 中文".getBytes("UTF-8"));
		// Silence covers only forwarding, acks and upload replies; logins and heartbeats are still
		// answered.
		stub.answer = false;
		text1 = clientA.send(Recorder.text(clientA, "failA", "failB", "text1"), a);
		text2 = clientA.send(Recorder.text(clientA, "failA", "failB", "text2"), a);
		file1 = clientA.send(Recorder.text(clientA, "failA", "failB", "file1"), a, file);
		// With no operation, file2 gets no callback, so a.failed sees three of A's four messages.
		file2 = clientA.send(Recorder.text(clientA, "failA", "failB", "file2"), null, file);
		// No server is started on this port here, so file4's upload has nowhere to go.
		clientB.rootFilePath = "http://127.0.0.1:18099/upload";
		file4 = clientB.send(Recorder.text(clientB, "failB", "failA", "file4"), b, file);
		// FAILEDTIME is taken as seconds; three extra seconds let every ack timeout fire.
		Thread.sleep((MessageManager.FAILEDTIME + 3) * 1000);
		stub.answer = true;
	}

	@AfterClass
	public static void stop() {
		Recorder.close(clientA, clientB);
		stub.stop();
	}

	@Test
	public void ackTimeoutPutsUnackedMessagesInTheFailedStore() throws Exception {
		List<String> failed = new ArrayList<String>();
		a.failed.drainTo(failed);
		assertEquals(3, failed.size());
		assertTrue(failed.containsAll(Arrays.asList(text1, text2, file1)));
		// A zero timeout means file4 must already be queued.
		assertEquals(file4, Recorder.next(b.failed, 0));
		assertEquals(5, MessageManager.getInstance().getFailedMsgSize());
		assertEquals(5, MessageManager.getInstance().listFailedMessage().size());
		assertNull(b.read.peek());
	}

	@Test
	public void emptyUploadReplyKeepsTheFileForResend() throws Exception {
		// file2 is still in the failed store although its upload reply was empty.
		assertNotNull(MessageManager.getInstance().getFailedMessage(file2));
		clientA.reSend(file1, a);
		assertFileDelivered(file1);
	}

	@Test
	public void removeDropsOnlyAFailedMessage() throws Exception {
		// Resends straight over the channel; remove then still finds text2, so this path leaves it
		// in the failed store.
		MessageManager.getInstance().reSend(clientA.channel, text2);
		assertEquals(text2, ((MessageEntity) Recorder.next(b.read, 5).getBody()).getMsgId());
		int size = MessageManager.getInstance().getFailedMsgSize();
		clientA.remove(text2, a);
		assertEquals(text2, Recorder.next(a.succeeded, 1));
		assertEquals(size - 1, MessageManager.getInstance().getFailedMsgSize());
		// A second remove finds nothing and reports failure.
		clientA.remove(text2, a);
		assertEquals(text2, Recorder.next(a.failed, 1));
	}

	@Test
	public void resendDeliversAFailedMessage() throws Exception {
		clientA.reSend(text1, a);
		assertEquals(text1, Recorder.next(a.succeeded, 5));
		MessageEntity read = (MessageEntity) Recorder.next(b.read, 5).getBody();
		assertEquals(text1, read.getMsgId());
		assertEquals("text1", read.getCtx());
		try {
			// A delivered resend takes the message out of the failed store, so resending again
			// throws.
			clientA.reSend(text1, a);
			fail();
		} catch (NullPointerException e) {
			assertEquals("failed message is null", e.getMessage());
		}
	}

	@Test
	public void sendFileUploadsItAndPushesItsPath() throws Exception {
		assertFileDelivered(clientA.send(Recorder.text(clientA, "failA", "failB", "file3"), a, file));
	}

	private void assertFileDelivered(String msgId) throws Exception {
		assertEquals(msgId, Recorder.next(a.succeeded, 5));
		Message message = Recorder.next(b.read, 5);
		String filePath = ((MessageEntity) message.getBody()).getFilePath();
		assertTrue(filePath, filePath.startsWith(FILE_SERVER_PATH));
		File stored = new File(stub.folder, filePath.substring(FILE_SERVER_PATH.length()));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(stored.toPath()));
	}
}
