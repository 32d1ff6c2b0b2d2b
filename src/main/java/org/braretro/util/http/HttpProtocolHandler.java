/*
 * Sends files by multipart POST through one HttpClient that the singleton shares; its
 * multi-threaded connection manager lets several threads call execute at once. Each file becomes a
 * part named file, the reply body is read and decoded with the request's charset, then the
 * connection goes back to the manager.
 */
package org.braretro.util.http;

import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

/**
 * Uploads files by a multipart POST to the request's url.
 */
public class HttpProtocolHandler {
	private static final HttpProtocolHandler instance = new HttpProtocolHandler();
	private final HttpClient httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());

	public static HttpProtocolHandler getInstance() {
		return instance;
	}

	public HttpResponse execute(HttpRequest request, File[] files) throws HttpException, IOException {
		PostMethod method = new PostMethod(request.getUrl());
		try {
			Part[] parts = new Part[files.length];
			for (int i = 0; i < files.length; i++) {
				parts[i] = new FilePart("file", files[i], FilePart.DEFAULT_CONTENT_TYPE, request.getCharset());
			}
			method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));
			httpClient.executeMethod(method);
			// The body has to be read before releaseConnection in finally, which frees the
			// connection even when sending fails.
			return new HttpResponse(method.getResponseBody(), request.getCharset());
		} finally {
			method.releaseConnection();
		}
	}
}
