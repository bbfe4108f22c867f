package com.veldetix.sdk.packet;

import java.util.ArrayList;
import java.util.List;

/**
 * A form query built in order; values go in as they are given (the packets encode them), and a null
 * value is left out.
 */
public class QueryString {
	private final List<String[]> pairs = new ArrayList<String[]>();

	public void put(String key, String value) {
		if (value != null) {
			pairs.add(new String[] { key, value });
		}
	}

	public void put(String key, int value) {
		put(key, Integer.toString(value));
	}

	public void put(String key, long value) {
		put(key, Long.toString(value));
	}

	public void put(String key, boolean value) {
		put(key, Boolean.toString(value));
	}

	/** An enum goes as its ordinal number. */
	public void put(String key, Enum<?> value) {
		if (value != null) {
			put(key, value.ordinal());
		}
	}

	public String formatQuery() {
		StringBuilder query = new StringBuilder();
		for (String[] pair : pairs) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(pair[0]).append('=').append(pair[1]);
		}
		return query.toString();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (String[] pair : pairs) {
			text.append(pair[0]).append(" = ").append(pair[1]).append('\n');
		}
		return text.toString();
	}
}
