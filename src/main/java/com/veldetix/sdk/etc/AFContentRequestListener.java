/*
 * Marker interface with no methods, so implementing it needs no code.
 */
package com.veldetix.sdk.etc;

public interface AFContentRequestListener {
}
