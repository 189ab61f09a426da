package com.valtetix.lib.android.data;

/**
 * One queued message waiting to be posted. Type 2 is a survey answer, any other type is feedback.
 */
public class TransferMessage {
    private int id;
    private int type;
    private String message;

    public TransferMessage(int id, int type, String message) {
        this.id = id;
        this.type = type;
        this.message = message;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
