package com.veldetix.sdk.packet;

import com.veldetix.sdk.AFException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One HTTP exchange: its method, URL and timeout, whether it failed and why, and the handler told
 * when it is done.
 */
public abstract class AFHttpPacket {
	private final AFHttpMethodType httpMethodType;
	private final String url;
	private long timeout = 0;
	private boolean isError = false;
	private AFException exception = null;
	private AFHttpPacketHandler<?> httpPacketHandler = null;

	public AFHttpPacket(AFHttpMethodType httpMethodType, String url) {
		this.httpMethodType = httpMethodType;
		this.url = url;
	}

	public abstract String getQueryString();

	public abstract AFHttpClientType getHttpClientType();

	public AFHttpMethodType getHttpMethodType() {
		return httpMethodType;
	}

	public String getUrl() {
		return url;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void error() {
		isError = true;
	}

	public boolean isError() {
		return isError;
	}

	public void setException(AFException exception) {
		this.exception = exception;
		error();
	}

	/** What made the packet fail, or null. */
	public AFException getException() {
		return exception;
	}

	public void setHttpPacketHandler(AFHttpPacketHandler<?> handler) {
		this.httpPacketHandler = handler;
	}

	public AFHttpPacketHandler<?> getHttpPacketHandler() {
		return httpPacketHandler;
	}

	/**
	 * Reads the whole stream; null when there is no stream or it is empty.
	 */
	public static byte[] readBytes(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.size() == 0 ? null : out.toByteArray();
	}
}
