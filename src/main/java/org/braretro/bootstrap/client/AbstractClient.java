/*
 * Base for a Netty TCP client that logs in under a key, reconnects after each disconnect and hands
 * incoming messages to a subclass. initConfig must run before init, because it stores the host,
 * port and key and selects protobuf coding. init runs connect on a fresh single-thread executor.
 * connect blocks until the channel closes, then counts the restart, waits RECONNECT_TIME and calls
 * init again. That loop continues until clear() nulls the executor or isStop is set. The channel
 * and the per-connection AbstractReqHandler are shared, and the handler calls back into release
 * and doOperation.
 */
package org.braretro.bootstrap.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.braretro.bootstrap.codec.MessageDecoder;
import org.braretro.bootstrap.codec.MessageEncoder;
import org.braretro.bootstrap.codec.protobuf.PBDecoder;
import org.braretro.bootstrap.codec.protobuf.PBEncoder;
import org.braretro.bootstrap.property.Message;
import org.braretro.util.AssertUtil;

public abstract class  AbstractClient {
	/**
	 * User id passed to each new AbstractReqHandler, which sends it in the login request.
	 */
	public String key;
	public static final InternalLogger logger = InternalLoggerFactory.getInstance(AbstractClient.class);
	AbstractReqHandler abstractReqHandler = null;
	/**
	 * Current connection, written by the connect thread and read by senders; it is null after
	 * release.
	 */
	volatile Channel channel;
	private ClientConfig clientConfig;
	public String codeMethod;
	MessageManager messageManager = null;
	public volatile boolean isStop = false;
	private volatile ScheduledExecutorService executorService;
	EventLoopGroup group;
	/**
	 * Must be set before initConfig, which reads it to decide whether to start the periodic
	 * release thread.
	 */
	public boolean flag = false;
	public AbstractClient(){
		messageManager = MessageManager.getInstance();
	}
	public boolean isStop() {
		return isStop;
	}
	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}
	public void initConfig(final String host, final int port,String key){
		clientConfig = new ClientConfig();
		clientConfig.setHost(host);
		clientConfig.setPort(port);
		codeMethod = ClientConfig.PROTOBUF_CODE;
		this.key = key;
		// Every THREAD_RESTART ms this endless thread closes any open channel. That ends connect's
		// wait on closeFuture and so forces a reconnect.
		if(flag){
			new Thread(new Runnable() {
				@Override
				public void run() {
					while(true){
						try {
							Thread.sleep(ClientConfig.THREAD_RESTART);
							if(channel != null && channel.isOpen()){
								release();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}
	// 业务上的具体实现
	public abstract void doOperation(Message message);
	private void connect() throws Exception {
		//config
		group = new NioEventLoopGroup(1);
		Bootstrap b = new Bootstrap();
		abstractReqHandler = new AbstractReqHandler(key);
		// The back-reference lets the handler call release and doOperation on this client.
		abstractReqHandler.abstractClient = this;
		try{
			b.group(group).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true).option(ChannelOption.SO_KEEPALIVE, true).handler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					ChannelPipeline pipeline = ch.pipeline();
					// initConfig always sets PROTOBUF_CODE, so with this code the protobuf decoder
					// and encoder are always added ahead of the handler.
					if(!codeMethod.equals(ClientConfig.MARSHALLING_CODE)){
						pipeline.addLast(new MessageDecoder(1024 * 1024, 4, 4,new PBDecoder()));
						pipeline.addLast("MessageEncoder", new  MessageEncoder(new PBEncoder()));
					}
					pipeline.addLast("MessageReqHandler",abstractReqHandler);
				}
			});
			channel = b.connect(clientConfig.getHost(), clientConfig.getPort()).sync().channel();
			// This blocks the executor thread until the channel closes, whether through release,
			// the server or the handler's error path.
			channel.closeFuture().sync();
			System.out.println("远程通道断开");
		}finally{
			// restartCount is static, so it counts reconnects across all clients; ClientManager
			// compares it with MAXCOUNT.
			restartCount++;
			group.shutdownGracefully();
			logger.info("The client reconnect remote server");
			Thread.sleep(ClientConfig.RECONNECT_TIME);
			// a client that clear() tore down stays down
			if(executorService!=null){
				init();
			}
		}
	}
	public static volatile int restartCount = 0;
	/**
	 * This runs from connect's finally on the old executor's own thread. shutdown rather than
	 * shutdownNow lets that running task finish while a new executor takes over.
	 */
	public void init(){
		if(!isStop){
			if(executorService!=null){
				executorService.shutdown();
			}
			executorService = Executors.newScheduledThreadPool(1);
			executorService.execute(new Runnable() {
				@Override
				public void run() {
				    try {
				    	connect();
				    } catch (Exception e) {
				    	logger.info("connect failed", e);
				    }
				}
			});
		}
	}
	public boolean isConnected(){
		if(AssertUtil.isEmpty(channel)){
			return false;
		}
		return channel.isOpen();
	}
	public void release(){
		if(channel != null){
			channel.close();
		}
		// Closing the channel ends connect's closeFuture wait, so release also leads to a
		// reconnect unless the client is stopped or cleared.
		channel = null;
	}
	public void clear(){
		if(executorService!=null){
  			// shutdownNow interrupts a connect thread that is blocked on the channel or sleeping
  			// before a retry.
  			executorService.shutdownNow();
  			executorService = null;
  		}
		if(group!=null){
			group.shutdownGracefully();
	  		group = null;
	  	}
	}
	public abstract String send(Message message,ResultOperation operation,File... filePath) throws Exception;
	
	public abstract void reSend(String msgId,ResultOperation operation) throws Exception;
	
	/**
	 * This succeeds only when msgId is in the static sendFailMap. In that case the entry is
	 * removed and success is reported; otherwise operation is told it failed.
	 */
	public void remove(String msgId,ResultOperation operation){
		if(MessageManager.sendFailMap.containsKey(msgId)){
			messageManager.removeFailed(msgId);
			operation.doInSuccess(msgId);
		}else{
			operation.doInFailed(msgId);
		}
	}
	
	public String getSerialId(){
		return messageManager.createMsgId();
	}
}
