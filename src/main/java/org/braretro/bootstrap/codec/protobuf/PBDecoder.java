/*
 * Inverse of PBEncoder.encode: fills a new Message from protobuf bytes with the same shared
 * runtime schema.
 */
package org.braretro.bootstrap.codec.protobuf;

import io.protostuff.ProtobufIOUtil;

import org.braretro.bootstrap.property.Message;

public class PBDecoder {
	public Message decode(byte[] bytes) {
		Message message = PBEncoder.SCHEMA.newMessage();
		ProtobufIOUtil.mergeFrom(bytes, message, PBEncoder.SCHEMA);
		return message;
	}
}
