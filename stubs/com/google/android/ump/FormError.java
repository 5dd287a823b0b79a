package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's error: a code and a message.
 */
public class FormError {
    final int errorCode;
    final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
