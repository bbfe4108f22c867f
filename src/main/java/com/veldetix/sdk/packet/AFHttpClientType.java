/*
 * Client kinds a packet can report; HTTP_URL_CONNECTION is the only one defined.
 */
package com.veldetix.sdk.packet;

public enum AFHttpClientType {
	HTTP_URL_CONNECTION
}
