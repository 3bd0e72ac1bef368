// Stand-in for the Tapjoy SDK's action request: never made, as no content is served.
package com.tapjoy;

/**
 * Tapjoy's version declares completed and cancelled; this declares none.
 */
public interface TJActionRequest {
}
