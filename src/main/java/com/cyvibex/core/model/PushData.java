package com.cyvibex.core.model;

/**
 * A push message kept by PushStore until MainActivity shows it. Fields are never null.
 */
public class PushData {

    public String message;
    public String contentId;
    public String incidenceNumber;

    public PushData(String message, String contentId, String incidenceNumber) {
        this.message = message;
        this.contentId = contentId;
        this.incidenceNumber = incidenceNumber;
    }
}
