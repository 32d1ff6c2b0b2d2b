/*
 * Round-trips one Message through MessageEncoder and MessageDecoder on embedded channels and
 * checks that type, flag and non-ASCII data survive. The body comes back as a Body, since the
 * runtime schema writes its class with the Object field.
 */
package org.braretro.bootstrap.codec;

import static org.junit.Assert.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import org.braretro.bootstrap.MessageType;
import org.braretro.bootstrap.codec.protobuf.PBDecoder;
import org.braretro.bootstrap.codec.protobuf.PBEncoder;
import org.braretro.bootstrap.property.Header;
import org.braretro.bootstrap.property.Message;
import org.braretro.bootstrap.property.im.Body;
import org.junit.Test;

public class MessageCodecTest {
	@Test
	public void messageWithBodySurvivesEncoderAndDecoder() {
		Message message = new Message();
		Header header = new Header();
		header.setType(MessageType.TXT_MESSAGE.value());
		message.setHeader(header);
		Body body = new Body();
		body.setFlag(3);
		body.setData("{\"ctx\":\"中文\"}");
		message.setBody(body);

		EmbeddedChannel out = new EmbeddedChannel(new MessageEncoder(new PBEncoder()));
		out.writeOutbound(message);
		ByteBuf frame = out.readOutbound();
		// Offset 4 and length 4 match the encoder's marker-then-length layout.
		EmbeddedChannel in = new EmbeddedChannel(new MessageDecoder(1024 * 1024, 4, 4, new PBDecoder()));
		// split in two, so the decoder has to wait for the whole frame
		in.writeInbound(frame.readRetainedSlice(5));
		in.writeInbound(frame);
		Message decoded = in.readInbound();

		assertEquals(MessageType.TXT_MESSAGE.value(), decoded.getHeader().getType());
		Body decodedBody = (Body) decoded.getBody();
		assertEquals(3, decodedBody.getFlag());
		assertEquals("{\"ctx\":\"中文\"}", decodedBody.getData());
	}
}
