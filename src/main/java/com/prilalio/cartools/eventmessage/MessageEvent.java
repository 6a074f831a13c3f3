/*
 * Holds a fixed message text and an optional, reassignable payload object, posted as an event that
 * subscribers tell apart by the message string.
 */
package com.prilalio.cartools.eventmessage;

public class MessageEvent {
    public final String message;

    public Object obj;

    public MessageEvent(String message) {
        this.message = message;
    }

    public MessageEvent(String message, Object obj) {
        this.message = message;
        this.obj = obj;
    }

}
