/*
 * Holds one client's host and port, plus the timing and codec constants shared by the client
 * classes.
 */
package org.braretro.bootstrap.client;

public class ClientConfig {
	public final static int LOCAL_PORT = 12088;
	public final static String LOCALIP = "127.0.0.1";
	/**
	 * 180*1000*1000 = 180,000,000 ms, which is the sleep period of the release thread in
	 * AbstractClient.
	 */
	public final static long THREAD_RESTART = 180*1000*1000L ;
	public final static int THREAD_RECONNECT = 6;
	public final static String MARSHALLING_CODE = "marshalling";
	public final static String PROTOBUF_CODE = "protobuf";
	public final static String CHAT_TYPE = "CHAT";
	public final static long FAILED_WAIT_TIME = 3*1000L;
	public final static int CKECK_TIME = 2;
	/**
	 * 3000*2 = 6000 ms, the pause in connect's finally before it reconnects.
	 */
	public final static long RECONNECT_TIME = 3000*2L;
	private String host;
	private int port;
	private boolean isRestart = false;
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public boolean isRestart() {
		return isRestart;
	}
	public void setRestart(boolean isRestart) {
		this.isRestart = isRestart;
	}
	
	
}
