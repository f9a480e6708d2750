package com.valvomex.app.models;

/**
 * A support request as sent to the server; Gson serialises it, so the field names are the JSON
 * keys of the request body.
 */
public class SupportMessage {
    private String name;
    private String email;
    private String subject;
    private String description;

    public SupportMessage(String name, String email, String subject, String description) {
        this.name = name;
        this.email = email;
        this.subject = subject;
        this.description = description;
    }
}
