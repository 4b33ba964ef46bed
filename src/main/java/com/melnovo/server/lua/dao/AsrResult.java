/*
 * Mirrors the JSON of the recogniser's final message so Gson can map it; the field names must
 * match the JSON keys.
 */
package com.melnovo.server.lua.dao;

/**
 * The speech recogniser's completion message: payload.result is the recognised text.
 */
public class AsrResult {
    private Payload payload;

    /**
     * Null when the message has no payload object.
     */
    public Payload getPayload() {
        return payload;
    }

    public static class Payload {
        private String result;

        public String getResult() {
            return result;
        }
    }
}
