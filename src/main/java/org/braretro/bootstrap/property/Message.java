package org.braretro.bootstrap.property;

/**
 * The body is a Body on the wire and a MessageEntity for the caller.
 */
public class Message {
	private Header header;
	private Object body;

	public Header getHeader() {
		return header;
	}
	public void setHeader(Header header) {
		this.header = header;
	}
	public Object getBody() {
		return body;
	}
	public void setBody(Object body) {
		this.body = body;
	}
	@Override
	public String toString() {
		return "Message [header=" + header + ", body=" + body + "]";
	}
}
