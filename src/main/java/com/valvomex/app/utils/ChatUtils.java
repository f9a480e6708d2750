/*
 * Turns chat rows from the socket into MessageItem objects and enriches them with nick mentions,
 * an anchor string and quote positions. Every parser reads a row by index as [id, sender,
 * userType, text, ...]. Enrichment runs in a fixed order: mentions on the original text, then the
 * anchor, then quotes are collected, replaced by QUOTE and located in the new text.
 * parseMessagesObservable does this on the computation scheduler in an RxJava pipeline built on
 * parseMessagesFromJson, while the parseMessage overloads do it at once for a single row or a
 * pushed event.
 */
package com.valvomex.app.utils;

import com.valvomex.app.SocketActions;
import com.valvomex.app.models.MessageItem;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtils implements SocketActions {
    public static final String QUOTE = "#quote ";
    /**
     * Matches a bracketed run without whitespace, such as "[abc]"; a bracket pair holding a space
     * is not a quote.
     */
    private static final Pattern quoteP = Pattern.compile("\\[\\S+\\]");
    private static final Pattern nickP = Pattern.compile("@\\S+");

    public static List<MessageItem> parseMessages(JSONArray jsonArray, String login) {
        List<MessageItem> messages = new ArrayList<>();
        JSONArray newMsg;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                newMsg = jsonArray.getJSONArray(i);
                MessageItem msg = new MessageItem();
                msg.setSender(newMsg.getString(1));
                msg.setId(newMsg.getInt(0));
                // A row of exactly four elements is a plain message, any other length marks it
                // announced. A row that fails any read is skipped, so the list can be shorter than
                // the input.
                msg.setAnnounced(newMsg.length() == 4 ? false : true);
                msg.setUserType(newMsg.getInt(2));
                // A message is outgoing when its sender equals login exactly.
                msg.setOut(msg.getSender().equals(login));
                msg.setText(newMsg.getString(3));
                messages.add(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return messages;
    }

    public static Single<List<MessageItem>> parseMessagesObservable(JSONArray jsonArray, final String login) {
        Observable<List<MessageItem>> list = parseMessagesFromJson(jsonArray, login);
        // flatMap splits the single emitted list into items so the map step can enrich each one on
        // the computation scheduler; toList gathers them back, in order, into one Single.
        return list.flatMap(new Function<List<MessageItem>, ObservableSource<?>>() {
            @Override
            public ObservableSource<MessageItem> apply(@NonNull List<MessageItem> messageItems) throws Exception {
                return Observable.fromIterable(messageItems);
            }
        }).observeOn(Schedulers.computation()).map(new Function<Object, MessageItem>() {
            @Override
            public MessageItem apply(@NonNull Object o) throws Exception {
                MessageItem msg = (MessageItem) o;
                msg.addMentions(getNickMentions(msg, login));
                try {
                    msg.setAnchor(generateAnchor(msg.getId(), msg.getSender()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                msg.addQuotes(getQuotes(msg.getText()));
                msg.setText(replaceQuotes(msg.getText()));
                // Example: "hi [abc] and [de]" becomes "hi #quote  and #quote "; the first quote
                // gets 3 to 10, the second search starts at 10 and finds 15, giving 15 to 22.
                int quoteDelta = QUOTE.length();
                int quoteIndex;
                // each quote maps to the next placeholder after the previous one
                int searchFrom = 0;
                for (int i = 0; i < msg.getQuotes().size(); i++) {
                    quoteIndex = msg.getText().indexOf(QUOTE, searchFrom);
                    if (quoteIndex != -1) {
                        msg.getQuotes().get(i).setStart(quoteIndex);
                        msg.getQuotes().get(i).setEnd(quoteIndex + quoteDelta);
                        searchFrom = quoteIndex + quoteDelta;
                    }
                }
                return msg;
            }
        }).toList();
    }

    /**
     * Hashes "id-sender" with String.hashCode and prints it in base 36; a negative hash keeps its
     * minus sign, so -35 gives "-z".
     */
    private static String generateAnchor(long msgId, String msgFrom) throws UnsupportedEncodingException {
        String idAndSender = msgId + "-" + msgFrom;
        return Integer.toString(idAndSender.hashCode(), 36);
    }

    private static List<MessageItem.NickMention> getNickMentions(MessageItem msg, String login) {
        List<MessageItem.NickMention> mentions = new ArrayList<>();
        List<String> matches = new ArrayList<>();
        String text = msg.getText();
        Matcher m = nickP.matcher(text);
        while (m.find()) {
            matches.add(m.group());
        }
        if (matches.size() > 0) {
            MessageItem.NickMention newMention;
            // each mention is looked for after the previous one, as the matcher found them
            int searchFrom = 0;
            for (String mention : matches) {
                newMention = new MessageItem.NickMention();
                newMention.setMe(login.equals(mention.replace("@", "")));
                newMention.setStart(text.indexOf(mention, searchFrom));
                newMention.setEnd(newMention.getStart() + mention.length());
                if (newMention.getStart() != -1) {
                    mentions.add(newMention);
                    searchFrom = newMention.getEnd();
                }
            }
        }
        return mentions;
    }


    private static List<MessageItem.Quote> getQuotes(String text) {
        List<MessageItem.Quote> quotes = new ArrayList<>();
        Matcher m = quoteP.matcher(text);
        while (m.find()) {
            quotes.add(new MessageItem.Quote(m.group()));
        }
        return quotes;
    }

    /**
     * Each quote becomes the fixed QUOTE text, so quote offsets must be computed on the result,
     * not on the original text.
     */
    private static String replaceQuotes(String text) {
        Matcher m = quoteP.matcher(text);
        return m.replaceAll(QUOTE);
    }


    /**
     * Rows are parsed only when subscribed; one list is emitted, then completion. Bad rows are
     * skipped as in parseMessages.
     */
    public static Observable<List<MessageItem>> parseMessagesFromJson(final JSONArray resp, final String login) {
        return Observable.create(new ObservableOnSubscribe<List<MessageItem>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<MessageItem>> emitter) throws Exception {
                List<MessageItem> messages = new ArrayList<>();
                JSONArray newMsg;
                for (int i = 0; i < resp.length(); i++) {
                    try {
                        newMsg = resp.getJSONArray(i);
                        MessageItem msg = new MessageItem();
                        msg.setSender(newMsg.getString(1));
                        msg.setId(newMsg.getInt(0));
                        msg.setAnnounced(newMsg.length() == 4 ? false : true);
                        msg.setUserType(newMsg.getInt(2));
                        msg.setOut(msg.getSender().equals(login));
                        msg.setText(newMsg.getString(3));
                        messages.add(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                emitter.onNext(messages);
                emitter.onComplete();
            }
        });
    }

    /**
     * Returns a list of zero or one item. The message is added before enrichment, so if a later
     * step throws, the item stays in the list with its enrichment incomplete.
     */
    public static List<MessageItem> parseMessage(JSONArray newMsg, String login) {
        List<MessageItem> messages = new ArrayList<>();
        try {
            MessageItem msg = new MessageItem();
            msg.setSender(newMsg.getString(1));
            msg.setId(newMsg.getInt(0));
            msg.setAnnounced(newMsg.length() == 4 ? false : true);
            msg.setUserType(newMsg.getInt(2));
            msg.setOut(msg.getSender().equals(login));
            msg.setText(newMsg.getString(3));
            messages.add(msg);
            msg.addMentions(getNickMentions(msg, login));
            try {
                msg.setAnchor(generateAnchor(msg.getId(), msg.getSender()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            msg.addQuotes(getQuotes(msg.getText()));
            msg.setText(replaceQuotes(msg.getText()));
            int quoteDelta = QUOTE.length();
            int quoteIndex;
            int searchFrom = 0;
            for (int i = 0; i < msg.getQuotes().size(); i++) {
                quoteIndex = msg.getText().indexOf(QUOTE, searchFrom);
                if (quoteIndex != -1) {
                    msg.getQuotes().get(i).setStart(quoteIndex);
                    msg.getQuotes().get(i).setEnd(quoteIndex + quoteDelta);
                    searchFrom = quoteIndex + quoteDelta;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * Only an object whose type is "s49" is read; any other object, or one without a type, yields
     * an empty MessageItem rather than null. Pushed messages are always marked incoming, and
     * announced when the payload has more than four elements.
     */
    public static MessageItem parseMessage(JSONObject newMsg, String login) {
        MessageItem message = new MessageItem();
        if (newMsg.has("type")) {
            try {
                if (newMsg.getString("type").equals("s49")) {
                    JSONArray payload = newMsg.getJSONArray("payload");
                    message.setText(payload.getString(3));
                    message.setUserType(payload.getInt(2));
                    message.setSender(payload.getString(1));
                    message.setId(payload.getInt(0));
                    message.setOut(false);

                    message.setAnnounced(payload.length() > 4);

                    message.addMentions(getNickMentions(message, login));
                    try {
                        message.setAnchor(generateAnchor(message.getId(), message.getSender()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    message.addQuotes(getQuotes(message.getText()));
                    message.setText(replaceQuotes(message.getText()));

                    int quoteDelta = QUOTE.length();
                    int quoteIndex;
                    int searchFrom = 0;
                    for (int j = 0; j < message.getQuotes().size(); j++) {
                        quoteIndex = message.getText().indexOf(QUOTE, searchFrom);

                        if (quoteIndex != -1) {
                            message.getQuotes().get(j).setStart(quoteIndex);
                            message.getQuotes().get(j).setEnd(quoteIndex + quoteDelta);
                            searchFrom = quoteIndex + quoteDelta;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return message;
    }
}
