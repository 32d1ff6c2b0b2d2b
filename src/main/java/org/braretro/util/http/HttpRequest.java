/*
 * Holds what HttpProtocolHandler.execute reads, the target url and the charset used for the parts
 * and the reply; resultType is fixed when the request is built.
 */
package org.braretro.util.http;

public class HttpRequest {
	private final HttpResultType resultType;
	private String url;
	private String charset;
	private String method;

	public HttpRequest(HttpResultType resultType) {
		this.resultType = resultType;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	public void setMethod(String method) {
		this.method = method;
	}
}
