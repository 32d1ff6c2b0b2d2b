/*
 * Watchdog for clients, with one polling thread per started client. Once the shared restart count
 * passes MAXCOUNT, it releases and clears the client, waits 30 seconds and calls the supplied
 * ClientOperation.restart.
 */
package org.braretro.bootstrap.client;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ClientManager {

	static ClientManager clientManager = null;
	public static final int MAXCOUNT = 5;

	public static ClientManager getInstance() {
		if (clientManager == null) {
			clientManager = new ClientManager();
		}
		return clientManager;
	}

	public void start(AbstractClient client, ClientOperation operation) {
		// Each call creates its own pool, whose single thread runs the endless Worker loop.
		ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
		executorService.execute(new Worker(client, operation));
	}

	class Worker implements Runnable {
		AbstractClient client;
		ClientOperation operation;

		public Worker(AbstractClient client, ClientOperation operation) {
			this.client = client;
			this.operation = operation;
		}

		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(3000);
					// restartCount is static and shared by all clients, so a total of 6 reconnects
					// (more than 5) triggers this branch.
					if (CustomClient.restartCount > MAXCOUNT) {
						client.release();
						client.clear();
						client = null;
						Thread.sleep(30000);
						operation.restart();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
