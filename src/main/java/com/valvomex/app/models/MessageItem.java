/*
 * Holds one chat message's fields plus two lists of mentions and quotes that only grow.
 * addMentions and addQuotes append, and nothing removes or deduplicates entries, so adding the
 * same list twice doubles it. Identity rests on the id alone. Messages that differ in text or
 * sender but share an id are therefore equal, and hash-based sets or maps keep just one of them.
 * The nested NickMention and Quote hold character ranges into the text.
 */
package com.valvomex.app.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One chat message: id, sender, sender level, text, and the nick mentions and quotes found in it.
 * Two messages are equal when their ids are equal.
 */
public class MessageItem {

    /**
     * Sender levels as the chat server numbers them in a row's third element.
     */
    public interface USER_LEVEL {
        int USER = 0;
        int MODERATOR = 1;
        int ADMIN = 2;
    }

    private long id;
    private String sender;
    /**
     * Meant to hold a USER_LEVEL value, but any other int is kept as given.
     */
    private int userType;
    private String text;
    /**
     * These flags default to false and change only through their setters.
     */
    private boolean out;
    private boolean announced;
    private boolean highlighted;
    /**
     * Starts as an empty string, not null.
     */
    private String anchor = "";
    /**
     * Final and never replaced; getNickMentions hands out this same list, so a caller's edits
     * change the message itself.
     */
    private final List<NickMention> nickMentions = new ArrayList<>();
    private final List<Quote> quotes = new ArrayList<>();

    public MessageItem() {
    }

    public MessageItem(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isOut() {
        return out;
    }

    public void setOut(boolean out) {
        this.out = out;
    }

    public boolean isAnnounced() {
        return announced;
    }

    public void setAnnounced(boolean announced) {
        this.announced = announced;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public List<NickMention> getNickMentions() {
        return nickMentions;
    }

    /**
     * Appends every element of mentions, even ones already present; a null list throws
     * NullPointerException.
     */
    public void addMentions(List<NickMention> mentions) {
        nickMentions.addAll(mentions);
    }

    public List<Quote> getQuotes() {
        return quotes;
    }

    public void addQuotes(List<Quote> newQuotes) {
        quotes.addAll(newQuotes);
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so two messages built with the no-argument constructor both have
        // id 0 and are equal.
        return o instanceof MessageItem && ((MessageItem) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does, so equal ids give equal
        // hashes. For example, id 2^32 + 5 gives 1 xor 5 = 4.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * An "@nick" in the text, from start (inclusive) to end (exclusive); me when it names the user.
     */
    public static class NickMention {
        /**
         * start and end stay 0 until set; nothing checks that start is at most end or that both
         * fit the text.
         */
        private boolean me;
        private int start;
        private int end;

        public boolean isMe() {
            return me;
        }

        public void setMe(boolean me) {
            this.me = me;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }
    }

    /**
     * A "[anchor]" quote of another message, with the place of its replacement in the text.
     */
    public static class Quote {
        /**
         * Fixed at construction; only the range can change later.
         */
        private final String quoteId;
        private int start;
        private int end;

        public Quote(String quoteId) {
            this.quoteId = quoteId;
        }

        public String getQuoteId() {
            return quoteId;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }
    }
}
