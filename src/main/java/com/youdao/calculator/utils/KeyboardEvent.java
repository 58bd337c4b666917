/*
 * Holds one text message, fixed when the event is constructed.
 */
package com.youdao.calculator.utils;

public class KeyboardEvent {

    public final String message;

    public KeyboardEvent(String message) {
        this.message = message;
    }

}
