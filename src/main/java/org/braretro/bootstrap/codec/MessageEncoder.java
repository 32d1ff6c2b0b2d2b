/*
 * Writes each Message as one frame for MessageDecoder: PBEncoder gives the body bytes, then the
 * marker, the count and the bytes go out in that order.
 */
package org.braretro.bootstrap.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.braretro.bootstrap.codec.protobuf.PBEncoder;
import org.braretro.bootstrap.property.Message;

/**
 * Frame: a 4-byte marker, a 4-byte length, then the protobuf bytes of the Message.
 */
public class MessageEncoder extends MessageToByteEncoder<Message> {
	public static final int MARKER = 0xABEF0101;
	private final PBEncoder encoder;

	public MessageEncoder(PBEncoder encoder) {
		this.encoder = encoder;
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, Message message, ByteBuf out) throws Exception {
		byte[] bytes = encoder.encode(message);
		out.writeInt(MARKER);
		// Counts only the protobuf bytes, so a decoder built with offset 4 and length 4 needs no
		// length adjustment.
		out.writeInt(bytes.length);
		out.writeBytes(bytes);
	}
}
