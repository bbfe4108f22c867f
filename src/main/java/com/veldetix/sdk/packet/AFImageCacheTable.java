package com.veldetix.sdk.packet;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The ads' images, downloaded once and kept by URL until cleared.
 */
public class AFImageCacheTable {
	private static AFImageCacheTable instance = null;
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();

	public static synchronized AFImageCacheTable getInstance() {
		if (instance == null) {
			instance = new AFImageCacheTable();
		}
		return instance;
	}

	public synchronized byte[] get(String url) {
		return images.get(url);
	}

	/**
	 * Answers the cached image, or downloads it within the timeout (milliseconds); call it off the
	 * main thread.
	 */
	public byte[] fetch(String url, long timeout) throws IOException {
		byte[] image = get(url);
		if (image != null || url == null) {
			return image;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout((int) timeout);
		connection.setReadTimeout((int) timeout);
		try {
			image = AFHttpPacket.readBytes(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
		if (image != null) {
			synchronized (this) {
				images.put(url, image);
			}
		}
		return image;
	}

	public synchronized void clear() {
		images.clear();
	}
}
