/*
 * Rebuilds Messages from the stream: the parent cuts one whole frame by its length field, then the
 * 8-byte header is dropped and PBDecoder reads the rest.
 */
package org.braretro.bootstrap.codec;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import org.braretro.bootstrap.codec.protobuf.PBDecoder;

/**
 * Turns a frame written by MessageEncoder back into a Message.
 */
public class MessageDecoder extends LengthFieldBasedFrameDecoder {
	private final PBDecoder decoder;

	public MessageDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, PBDecoder decoder) {
		super(maxFrameLength, lengthFieldOffset, lengthFieldLength);
		this.decoder = decoder;
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
		ByteBuf frame = (ByteBuf) super.decode(ctx, in);
		if (frame == null) {
			return null;
		}
		try {
			// The parent strips nothing, so the frame still starts with the marker and the length.
			frame.skipBytes(8);
			byte[] bytes = new byte[frame.readableBytes()];
			frame.readBytes(bytes);
			return decoder.decode(bytes);
		} finally {
			// The frame is a retained slice owned here, and it is freed even when decoding throws.
			frame.release();
		}
	}
}
