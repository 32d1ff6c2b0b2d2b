package org.braretro.bootstrap.codec.protobuf;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtobufIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import org.braretro.bootstrap.property.Message;

/**
 * Message to protobuf bytes; the runtime schema writes the Object body together with its class.
 */
public class PBEncoder {
	static final Schema<Message> SCHEMA = RuntimeSchema.getSchema(Message.class);

	public byte[] encode(Message message) {
		LinkedBuffer buffer = LinkedBuffer.allocate(LinkedBuffer.DEFAULT_BUFFER_SIZE);
		try {
			return ProtobufIOUtil.toByteArray(message, SCHEMA, buffer);
		} finally {
			buffer.clear();
		}
	}
}
