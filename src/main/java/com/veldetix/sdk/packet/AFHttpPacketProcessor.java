/*
 * Runs each packet's HTTP exchange on a cached thread pool, then posts the packet to its handler's
 * main-thread queue, whether it finished or was marked failed. send builds the URL from the
 * packet's query string, lets the packet write its headers and body, and hands it the response
 * stream, unzipped when the response is gzip-encoded. Errors never leave send: they are stored on
 * the packet for the handler to read.
 */
package com.veldetix.sdk.packet;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.util.AFLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Sends packets off the main thread, then hands each, done or failed, to its handler.
 */
public class AFHttpPacketProcessor {
	private static AFHttpPacketProcessor instance = null;
	/**
	 * A cached pool grows a thread for each packet that finds no idle thread, so several packets
	 * can be in flight at once.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static synchronized AFHttpPacketProcessor getInstance() {
		if (instance == null) {
			instance = new AFHttpPacketProcessor();
		}
		return instance;
	}

	public void addPacket(final AFHttpPacket packet) {
		executor.execute(new Runnable() {
			public void run() {
				// Packets added here must be AFHttpUrlConnectionPacket instances, since they are
				// cast to it.
				send((AFHttpUrlConnectionPacket) packet);
				AFHttpPacketHandler<?> handler = packet.getHttpPacketHandler();
				if (handler != null) {
					// Posted only after send returns, so onFinish sees the parsed response or the
					// stored exception; a packet without a handler is sent and then forgotten.
					handler.sendMessage(handler.obtainMessage(0, packet));
				}
			}
		});
	}

	private void send(AFHttpUrlConnectionPacket packet) {
		HttpURLConnection connection = null;
		try {
			String query = packet.getQueryString();
			String url = packet.getUrl() + (query == null ? "" : "?" + query);
			AFLogger.d(packet, packet.getHttpMethodType() + " " + url);
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Only the read timeout comes from the packet; the connect timeout keeps the
			// connection's default.
			connection.setReadTimeout((int) packet.getTimeout());
			packet.onSetHeader(connection);
			// A body is written only if onSetHeader turned output on; packets that send nothing
			// leave it off.
			if (connection.getDoOutput()) {
				packet.onSetBody(connection.getOutputStream());
			}
			int status = connection.getResponseCode();
			// Statuses of 400 and above are read from the error stream, so the packet can still
			// parse an error body from the server; that stream may be null.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
				in = new GZIPInputStream(in);
			}
			packet.onResponse(in);
		} catch (AFException e) {
			packet.setException(e);
		} catch (Exception e) {
			packet.setException(new AFException(e));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
