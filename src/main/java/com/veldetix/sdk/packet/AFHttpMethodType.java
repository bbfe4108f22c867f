/*
 * HTTP methods a packet can use; AFHttpPacketProcessor logs the method along with the URL.
 */
package com.veldetix.sdk.packet;

public enum AFHttpMethodType {
	GET,
	POST,
	PUT
}
