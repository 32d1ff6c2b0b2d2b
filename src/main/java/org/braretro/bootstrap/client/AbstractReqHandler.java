/*
 * Inbound Netty handler for one client connection. On activation it sends a login request carrying
 * the user key, and on a login response it starts the heartbeat and hands the channel to
 * MessageManager. Acks remove pending messages and heartbeat responses are dropped. Failed logins
 * and errors close the channel through the owning client, and every other message is turned into a
 * MessageEntity and passed to AbstractClient.doOperation. push is the outgoing path: it records
 * the message as unacknowledged, then writes it as JSON or parks it in the offline map.
 */
package org.braretro.bootstrap.client;

import com.alibaba.fastjson.JSON;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.braretro.bootstrap.MessageType;
import org.braretro.bootstrap.property.Header;
import org.braretro.bootstrap.property.Message;
import org.braretro.bootstrap.property.im.Body;
import org.braretro.bootstrap.property.im.MessageEntity;
import org.braretro.util.AssertUtil;

public class AbstractReqHandler extends ChannelInboundHandlerAdapter {
	private static final InternalLogger logger = InternalLoggerFactory.getInstance(AbstractReqHandler.class);
	public String key;
	/**
	 * One queue per handler, so each connection reads only its own messages.
	 */
	private BlockingQueue<Message> messageList = new LinkedBlockingQueue<Message>();
	private volatile ScheduledFuture<?> heartBeat = null;
	/**
	 * Set by AbstractClient.connect before the pipeline is built; channelRead and exceptionCaught
	 * use it without a null check.
	 */
	public AbstractClient abstractClient;
	public AbstractReqHandler(String user){
		this.key = user;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		logger.info("channel is active");
		// Login is the first frame on every new connection, and the key travels as userId inside
		// the JSON body.
		ctx.writeAndFlush(buildLoginReq());
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		Message message = (Message) msg;
		// Every branch checks getHeader() for null, so a message without a header falls through to
		// the final branch.
		if (message.getHeader() != null && message.getHeader().getType() == MessageType.FAILED_LOGIN.value()) {
			ctx.close();
			// 消息关闭连接
			abstractClient.release();
		} else if (message.getHeader() != null && message.getHeader().getType() == MessageType.LOGIN_RESP.value()) {
			// The heartbeat runs on the channel's own event loop, first at once and then every 280
			// seconds.
			heartBeat = ctx.executor().scheduleAtFixedRate(new HeartBeatTask(ctx), 0, 280, TimeUnit.SECONDS);
			MessageManager.getInstance().init(ctx.channel());
 		} else if (message.getHeader() != null && message.getHeader().getType()== MessageType.CLIENT_MESSAGE_RESP.value()) {
 			Body body = (Body) message.getBody();
 			MessageManager.getInstance().removeUnReceive(body.getData());//ack移除本机不可靠消息
 		} else if(message.getHeader() !=null && message.getHeader().getType() == MessageType.HEARTBEAT_RESP.value()){
			// heartbeat responses need no handling
		}else{
			// put and take happen on the same event-loop thread, so take never blocks and returns
			// this very message.
			messageList.put(message);
			abstractClient.doOperation(getMessage());
		}
	}

	/**
	 * Replaces the Body with the MessageEntity parsed from its JSON data, so listeners receive an
	 * entity; if interrupted it restores the interrupt flag and returns null.
	 */
	private Message getMessage(){
		Message message = null;
		boolean interrupted = false;
		try {
			message = messageList.take();
			Body body = (Body) message.getBody();
			MessageEntity entity = JSON.parseObject(body.getData(), MessageEntity.class);
			message.setBody(entity);
		} catch (InterruptedException e) {
			interrupted = true;
			logger.error("take message from queue is Interrupted");
		}
		if(interrupted){
	         Thread.currentThread().interrupt();
	    }
		return message;
	}
	private Message buildLoginReq() {
		Message message = new Message();
  		Header header = new Header();
 		header.setType(MessageType.LOGIN_REQ.value());
 		message.setHeader(header);
 		MessageEntity msg = new MessageEntity();
 		msg.setUserId(key);
 		Body body = new Body();
 		body.setFlag(msg.getFlag());
 		body.setData(JSON.toJSONString(msg));
 		message.setBody(body);
		return message;
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Any pipeline exception closes the channel and clears the client's reference, which ends
		// connect's wait and leads to a reconnect.
		ctx.channel().close();
		abstractClient.release();
	}
	private class HeartBeatTask implements Runnable {
		private final ChannelHandlerContext ctx;
		public HeartBeatTask(final ChannelHandlerContext ctx) {
			this.ctx = ctx;
		}
		@Override
		public void run() {
			ctx.writeAndFlush(buildHeartBeat());
		}
		private Message buildHeartBeat() {
			Message message = new Message();
			Header header = new Header();
			header.setType(MessageType.HEARTBEAT_REQ.value());
			message.setHeader(header);
			return message;
		}
	}
	
	/**
	 * Throws NullPointerException unless the body is a MessageEntity with a non-empty msgId. The
	 * message is registered as unreceived first, and that same object later gets a Body with the
	 * entity JSON, which is why reSend converts a Body back.
	 */
	public String push(Channel channel,Message message,ResultOperation operation){
		MessageEntity entity = (MessageEntity) message.getBody();
		if(AssertUtil.isEmpty(entity)){
			throw new NullPointerException("message entity NullPointerException");
		}
		String msgId = entity.getMsgId();
		if(AssertUtil.isEmpty(msgId)){
			throw new NullPointerException("msgId NullPointerException");
		}
		if(operation!=null){
			MessageManager.getInstance().putOperation(msgId, operation);
		}
		MessageManager.getInstance().putUnReceive(msgId, message);
		// When online, the entity is serialized to JSON inside a Body for the encoder, and
		// startWork runs before the write.
		if(channel!=null && channel.isOpen()){
			Body body = new Body();
			body.setFlag(entity.getFlag());
			body.setData(JSON.toJSONString(entity));
			message.setBody(body);
			MessageManager.getInstance().startWork(msgId);
			channel.writeAndFlush(message);
		}else{//离线状态
			// When offline, the message keeps its MessageEntity body. A msgId already in
			// offLineMsgMap is not stored again, but startWork still runs.
			if(!MessageManager.offLineMsgMap.containsKey(msgId)){
				MessageManager.getInstance().startWork(msgId);
				MessageManager.offLineMsgMap.put(msgId, message);
			}else if(MessageManager.offLineMsgMap.containsKey(msgId)){
				MessageManager.getInstance().startWork(msgId);
			}
		}
		return msgId;
	}	

}
