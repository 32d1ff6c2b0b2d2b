/*
 * Runs the IM and HTTP servers on one event loop group, so stop ends both at once and start can be
 * called again afterwards, as ConnectionLifeTest does. users keeps the latest channel per user id,
 * and a message only reaches receivers whose channel is still active; stored prefixes each saved
 * file with a running number so equal file names do not overwrite each other. answer and
 * heartbeats are changed and read from test threads while the I/O threads use them.
 */
package org.braretro.stub;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.braretro.bootstrap.MessageType;
import org.braretro.bootstrap.codec.MessageDecoder;
import org.braretro.bootstrap.codec.MessageEncoder;
import org.braretro.bootstrap.codec.protobuf.PBDecoder;
import org.braretro.bootstrap.codec.protobuf.PBEncoder;
import org.braretro.bootstrap.property.Header;
import org.braretro.bootstrap.property.Message;
import org.braretro.bootstrap.property.im.Body;
import org.braretro.bootstrap.property.im.MessageEntity;
import org.braretro.util.AssertUtil;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the IM server and the HTTP file server, which are not part of this project.
 * IM, on the client's codec: an empty userId gets FAILED_LOGIN, else LOGIN_RESP; a heartbeat is
 * answered; other messages go to each logged-in receiver and are acked to the sender.
 * Files: a multipart POST is stored in the folder and answered with a JSON array of stored names.
 */
public class ImServerStub {
	/** When false, messages are neither forwarded nor acked, and uploads are answered empty. */
	public volatile boolean answer = true;
	public final AtomicInteger heartbeats = new AtomicInteger();
	public final File folder;
	private final int port;
	private final int httpPort;
	private final Map<String, Channel> users = new ConcurrentHashMap<String, Channel>();
	private final AtomicInteger stored = new AtomicInteger();
	private EventLoopGroup group;

	public ImServerStub(int port, int httpPort, File folder) {
		this.port = port;
		this.httpPort = httpPort;
		this.folder = folder;
		folder.mkdirs();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8086;
		new ImServerStub(port, httpPort, new File("target/stub-files")).start();
		System.out.println("stub: IM on port " + port + ", file upload on http://127.0.0.1:" + httpPort + "/");
	}

	public ImServerStub start() throws InterruptedException {
		group = new NioEventLoopGroup();
		new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			public void initChannel(SocketChannel ch) {
				ch.pipeline().addLast(new MessageDecoder(1024 * 1024, 4, 4, new PBDecoder()), new MessageEncoder(new PBEncoder()), new ImHandler());
			}
		}).bind(port).sync();
		new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
			@Override
			public void initChannel(SocketChannel ch) {
				ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(64 * 1024 * 1024), new UploadHandler());
			}
		}).bind(httpPort).sync();
		return this;
	}

	/** Closes the listening sockets and every connection. */
	public void stop() {
		group.shutdownGracefully(0, 0, TimeUnit.SECONDS).syncUninterruptibly();
	}

	private static Message reply(MessageType type, String data) {
		Header header = new Header();
		header.setType(type.value());
		Body body = new Body();
		body.setData(data);
		Message message = new Message();
		message.setHeader(header);
		message.setBody(body);
		return message;
	}

	class ImHandler extends SimpleChannelInboundHandler<Message> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, Message message) {
			byte type = message.getHeader().getType();
			if (type == MessageType.HEARTBEAT_REQ.value()) {
				heartbeats.incrementAndGet();
				ctx.writeAndFlush(reply(MessageType.HEARTBEAT_RESP, null));
				return;
			}
			MessageEntity entity = JSON.parseObject(((Body) message.getBody()).getData(), MessageEntity.class);
			if (type == MessageType.LOGIN_REQ.value()) {
				if (AssertUtil.isEmpty(entity.getUserId())) {
					System.out.println("stub: login refused, empty user");
					ctx.writeAndFlush(reply(MessageType.FAILED_LOGIN, null));
				} else {
					users.put(entity.getUserId(), ctx.channel());
					System.out.println("stub: " + entity.getUserId() + " logged in");
					ctx.writeAndFlush(reply(MessageType.LOGIN_RESP, null));
				}
			} else if (answer) {
				for (String receiver : entity.getReceivers()) {
					Channel channel = users.get(receiver);
					if (channel != null && channel.isActive()) {
						channel.writeAndFlush(message);
						System.out.println("stub: message " + entity.getMsgId() + " from " + entity.getUserId() + " forwarded to " + receiver);
					}
				}
				ctx.writeAndFlush(reply(MessageType.CLIENT_MESSAGE_RESP, entity.getMsgId()));
			}
		}
	}

	class UploadHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
			HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), request);
			List<String> names = new ArrayList<String>();
			try {
				for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
					if (data instanceof FileUpload) {
						String name = stored.incrementAndGet() + "-" + ((FileUpload) data).getFilename();
						((FileUpload) data).renameTo(new File(folder, name));
						names.add(name);
						System.out.println("stub: file stored as " + new File(folder, name));
					}
				}
			} finally {
				decoder.destroy();
			}
			ByteBuf content = answer ? Unpooled.copiedBuffer(JSON.toJSONString(names), CharsetUtil.UTF_8) : Unpooled.EMPTY_BUFFER;
			FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, content);
			response.headers().set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes());
			ctx.writeAndFlush(response);
		}
	}
}
