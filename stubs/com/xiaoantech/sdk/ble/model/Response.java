/*
 * Stand-in for the vehicle Bluetooth SDK's command answer (the SDK is not served): code 0 means
 * done; status holds the device's state for a status request.
 */
package com.xiaoantech.sdk.ble.model;

public class Response {

    public int code;
    public Object status;

    public Response(int code, Object status) {
        this.code = code;
        this.status = status;
    }
}
