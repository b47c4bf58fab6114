/*
 * Base response type that holds the raw response bytes through a plain setter and getter.
 */
package com.melvinor.akamai.protocol.impl;

public abstract class Response {
    public Response() {
    }

    private byte[] _data;

    public byte[] getResponseData() {
        return _data;
    }

    public void setResponseData(byte[] data) {
        this._data = data;
    }
}
