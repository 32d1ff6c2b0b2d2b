/*
 * Keeps the raw reply bytes and decodes them with the given charset on each getStringResult call,
 * giving null when there were no bytes.
 */
package org.braretro.util.http;

import java.io.UnsupportedEncodingException;

public class HttpResponse {
	private final byte[] byteResult;
	private final String charset;

	public HttpResponse(byte[] byteResult, String charset) {
		this.byteResult = byteResult;
		this.charset = charset;
	}
	public String getStringResult() throws UnsupportedEncodingException {
		return byteResult == null ? null : new String(byteResult, charset);
	}
}
