/*
 * Shows one chat room as a scrolling message list and lets the user post to it through the bound
 * chat service. History is fetched in pages through acknowledgement callbacks, parsed on the io
 * scheduler and posted back through runFromMainThread, while live messages and moderation events
 * arrive through subscriptions keyed by the channel id taken from the fragment arguments.
 * ChatRecyclerAdapter draws each MessageItem as an incoming or outgoing bubble, colours names by
 * user level, spans mentions and quotes, and reports quote taps and background taps through two
 * subjects the fragment subscribes to. The fragment owns the list data and the adapter reads that
 * same list, so each change to it is followed by an adapter notify call. onViewCreated must run
 * before subscribe, which returns early without a view, and onDestroy disposes the three
 * subscriptions.
 */
package com.valvomex.app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvomex.app.App;
import com.valvomex.app.EndlessChatScrollListener;
import com.valvomex.app.LinearLayoutManagerWrapper;
import com.valvomex.app.R;
import com.valvomex.app.SocketActions;
import com.valvomex.app.adapters.BaseRecyclerAdapter;
import com.valvomex.app.adapters.BaseViewHolder;
import com.valvomex.app.models.MessageItem;
import com.valvomex.app.models.SocketEvent;
import com.valvomex.app.tracker.AnswersEventHelper;
import com.valvomex.app.tracker.CustomEventFabric;
import com.valvomex.app.utils.ChatUtils;
import com.valvomex.app.views.ChatUserInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class ChatRoomFragment extends BaseFragment implements SocketActions {

    private RecyclerView rvChat;
    /**
     * Shared with the adapter, which holds this same reference. The oldest message sits at index 0
     * and the newest at the end, because older pages are inserted at 0 and live or sent messages
     * are appended.
     */
    private List<MessageItem> data;
    /**
     * Read from the "id" argument that newInstance stores; every service call, fetch and
     * subscription passes it so that it targets this room only.
     */
    private String channelId;
    private ChatRecyclerAdapter adapter;
    /**
     * Null until the first history page arrives or subscribe runs; subscribeMessages disposes the
     * old value before it replaces it.
     */
    private Disposable messageSubscription;
    /**
     * Set in subscribeEvents only when a chat binder exists, so it can stay null; unsubscibe
     * checks for that.
     */
    private Disposable eventsSubscription;
    /**
     * Both consumers are built once in onCreate and handed again to each new subscription, so a
     * resubscribe does not create new listeners.
     */
    private Consumer<MessageItem> newMessageObserver;
    private Consumer<SocketEvent> othersEvents;
    private EditText etMessage;
    private ImageView ivSend;
    private ChatUserInfo userInfo;
    /**
     * The once-a-second poll from startCheckMute that re-reads the write permission; subscribe
     * disposes it through unsubscibe before it starts a new one.
     */
    private Disposable muteDisposable;
    private RelativeLayout rlLoading;
    private EndlessChatScrollListener chatListener;
    /**
     * Size of the last older page. It is set on the parse thread and read by the runnable posted
     * to the main thread, so both report the same count.
     */
    private int itemsCount;
    private FloatingActionButton fabToBot;
    /**
     * Set when a request for older messages returns an empty array, which stops further onLoadMore
     * requests until loadMessages() without an id resets it.
     */
    private boolean isEndReached;

    /**
     * The empty public constructor lets the framework recreate the fragment; the channel id comes
     * only from the arguments that newInstance sets.
     */
    public ChatRoomFragment() {
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives userInfo a default instance so it is not null before enableChat replaces it with
        // the service's copy.
        userInfo = new ChatUserInfo();
        newMessageObserver = new Consumer<MessageItem>() {
            @Override
            public void accept(@NonNull MessageItem item) throws Exception {
                // The bottom check is taken before the insert. The list follows the new message
                // only when the user was already at the end, and a reader who has scrolled up
                // keeps their place.
                boolean isBottom = chatListener.isAtBottom();
                // Inserting at data.size() appends the message as the newest, so after the add its
                // row is size minus one.
                data.add(data.size(), item);
                adapter.notifyItemInserted(data.size() - 1);
                if (isBottom)
                    rvChat.smoothScrollToPosition(data.size() - 1);
            }
        };
        // Passes each event the service delivers for this channel to processEvents.
        othersEvents = new Consumer<SocketEvent>() {
            @Override
            public void accept(@NonNull SocketEvent event) throws Exception {
                Log.d("MIINE", "event has came " + channelId);
                processEvents(event);
            }
        };

        // The list is created in onCreate and not with the view, so it outlives a destroyed view;
        // initRecycler then gives this same list to a new adapter.
        data = new ArrayList<>();
    }


    private void processEvents(SocketEvent event) {
        Log.d("MIINE", "event name " + event.getName());
        // Server event names are matched against the SocketActions codes. Every name except the
        // first two re-reads the user's write permission, and UNBAN_USER_APPLIED also asks the
        // chat service to start its socket again. Unknown names are ignored.
        switch (event.getName()) {
            case DELETE_MESSAGE_OK:
                // The event argument is read as text and parsed to a long message id. For example,
                // an argument of 42 removes the row whose MessageItem equals new MessageItem(42).
                findAndDeleteMessage(Long.valueOf(event.getArg().toString()));
                break;
            case FLUSH_MESSAGES_OK:
                flushChat();
                break;
            case MUTE_USER_APPLIED:
                enableChat();
                break;
            case UNMUTE_USER_APPLIED:
                enableChat();
                break;
            case BAN_USER_APPLIED:
                enableChat();
                break;
            case UNBAN_USER_APPLIED:
                enableChat();
                if (App.getChatBinder() != null)
                    App.getChatBinder().getService().startSocket();
                break;
            default:
                break;
        }
    }

    private void findAndDeleteMessage(long id) {
        // The row is found through MessageItem equality with a probe built from the id. The index
        // is taken before removal so that notifyItemRemoved names the row that vanished, and an id
        // that is not loaded changes nothing.
        MessageItem item = new MessageItem(id);
        if (data.contains(item)) {
            int position = data.indexOf(item);
            data.remove(item);
            adapter.notifyItemRemoved(position);
        }
    }

    private void flushChat() {
        // flush all messages
        data.clear();
        // Every row is gone, so a full refresh is used instead of per-item notifications.
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching, because the fragment manager adds the returned
        // view to the container itself.
        return inflater.inflate(R.layout.item_pager_chat, container, false);
    }


    private void startCheckMute() {
        // Starts at once and ticks every second, and each tick runs enableChat on the main thread.
        // A permission change made elsewhere therefore shows within about a second even when no
        // event arrives. Errors and completion are ignored, and the poll runs until muteDisposable
        // is disposed.
        muteDisposable = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Long>() {
                    @Override
                    public void onNext(@NonNull Long aLong) {
                        enableChat();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must have been set, as newInstance does; the id is needed before
        // subscribeEvents and the first loadMessages call.
        channelId = getArguments().getString("id");
        etMessage = (EditText) view.findViewById(R.id.etMessage);
        ivSend = (ImageView) view.findViewById(R.id.ivSend);
        rlLoading = (RelativeLayout) view.findViewById(R.id.rlLoading);
        fabToBot = (FloatingActionButton) view.findViewById(R.id.fabToBot);
        // The jump-to-bottom button starts hidden; the scroll listener's showButton shows or hides
        // it later.
        fabToBot.hide();
        fabToBot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The scroll is posted 200 ms later and reads data.size() when it runs, so it
                // targets the newest row at that moment.
                rvChat.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rvChat.smoothScrollToPosition(data.size() - 1);
                    }
                }, 200);
            }
        });
        // Hides the loading overlay, and enableChat sets the input and the send button from the
        // current write permission before the first poll tick.
        showLoading(false);
        enableChat();
        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is skipped. The field is cleared as soon as the request goes
                // out, before the acknowledgement appends the echoed message.
                if (!etMessage.getText().toString().isEmpty()) {
                    sendMessage(etMessage.getText().toString());
                    sendMsgSentEvent();
                    etMessage.setText("");
                }
            }
        });

        // Caps the input length at the user's limit; getMaxLengthFilter returns null only when
        // userInfo is null, and then no filter is set.
        if (getMaxLengthFilter() != null)
            etMessage.setFilters(getMaxLengthFilter());
        // Events and the mute poll start here; live messages are subscribed only after the first
        // history page has been shown.
        subscribeEvents();
        startCheckMute();
        // rvChat must be found before initRecycler, which attaches the scroll listener and starts
        // the first history load.
        rvChat = (RecyclerView) view.findViewById(R.id.rvChat);
        initRecycler();
    }

    private void sendMsgSentEvent() {
        // Sends an analytics event named msgSent that carries the channel id under the key lang.
        Map<String, String> event = new HashMap<>();
        event.put("lang", channelId);
        AnswersEventHelper.sendEvent(CustomEventFabric.getCustomEvent("msgSent", event));
    }

    private void subscribeMessages() {
        // Called after the first page and from subscribe(); a room keeps one subscription.
        if (messageSubscription != null)
            messageSubscription.dispose();
        if (App.getChatBinder() != null)
            messageSubscription = App.getChatBinder().getService().subscribeNewMessage(newMessageObserver, channelId);
    }

    private void subscribeEvents() {
        // Without a bound chat service nothing is subscribed, and eventsSubscription keeps
        // whatever value it had.
        Log.d("MIINE", "subscribeEvents " + channelId);
        if (App.getChatBinder() != null)
            eventsSubscription = App.getChatBinder().getService().subscribeOthersEvents(othersEvents, channelId);
    }


    private void initRecycler() {
        LinearLayoutManagerWrapper manager = new LinearLayoutManagerWrapper(getActivity());
        // Stacking from the end fills the list from the bottom, so the newest message appears at
        // the foot of the screen.
        manager.setStackFromEnd(true);
        rvChat.setLayoutManager(manager);
        // The listener asks for more while the user scrolls toward older messages; onLoadMore
        // passes the id of the oldest loaded message, data.get(0), as the cursor for the next
        // page.
        chatListener = new EndlessChatScrollListener(manager) {
            @Override
            public void onLoadMore(int currentPage, RecyclerView PaginateRV) {
                // Once the end of history has been reached, no request is made and the loading
                // overlay is not shown.
                if (!isEndReached) {
                    showLoading(true);
                    loadMessages(data.get(0).getId());
                }
            }

            @Override
            public void showButton(boolean show) {
                if (show)
                    fabToBot.show();
                else
                    fabToBot.hide();
            }

            @Override
            public boolean isFabShown() {
                return fabToBot.isShown();
            }
        };
        rvChat.addOnScrollListener(chatListener);
        loadMessages();
        adapter = new ChatRecyclerAdapter(data, getActivity());
        // A quote tap delivers the quoted anchor with its square brackets removed, and
        // findMsgByAnchor scrolls to that message and flashes it.
        adapter.getQuoteClickListener().subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(@NonNull String msg) throws Exception {
                findMsgByAnchor(msg);
            }
        });
        // A tap on a bubble container or a row background hides the keyboard; the emitted value is
        // always 1 and is not used.
        adapter.getOnHideKBClick().subscribe(new Consumer<Integer>() {
            @Override
            public void accept(@NonNull Integer integer) throws Exception {
                hideSoftKeyboard(etMessage);
            }
        });
        rvChat.setAdapter(adapter);
    }

    private void findMsgByAnchor(final String quoteId) {
        // Checks every loaded message for an anchor equal to quoteId and maps each match to its
        // index, so with duplicate anchors each match is scrolled to and highlighted in turn. A
        // quote whose message is not loaded yet finds nothing.
        Observable.fromIterable(data)
                .filter(new Predicate<MessageItem>() {
                    @Override
                    public boolean test(@NonNull MessageItem messageItem) throws Exception {
                        return messageItem.getAnchor().equals(quoteId);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<MessageItem, ObservableSource<Integer>>() {
                    @Override
                    public ObservableSource<Integer> apply(@NonNull MessageItem messageItem) throws Exception {
                        return Observable.just(data.indexOf(messageItem));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(@NonNull final Integer position) throws Exception {
                        if (position != -1) {
                            rvChat.smoothScrollToPosition(position);
                            final MessageItem quoted = data.get(position);
                            // The highlight is kept on the MessageItem itself, and
                            // onBindViewHolder turns it into the quote background colour when the
                            // row is redrawn.
                            quoted.setHighlighted(true);
                            adapter.notifyItemChanged(position);
                            final Handler handler = new Handler(Looper.getMainLooper());
                            // The highlight is cleared after 1000 ms on the item, at the row it
                            // holds then; a row deleted or flushed meanwhile needs no update.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    quoted.setHighlighted(false);
                                    int row = data.indexOf(quoted);
                                    if (row != -1)
                                        adapter.notifyItemChanged(row);
                                }
                            }, 1000);
                        }
                    }
                });
    }

    private void loadMessages() {
        // Fetches the newest page without a cursor and resets the end flag, so paging can start
        // again after a full reload. The page is appended after any rows already present.
        isEndReached = false;
        if (App.getChatBinder() != null) {
            App.getChatBinder().getService().getMessages(channelId, new Ack() {
                @Override
                public void call(Object... args) {
                    try {
                        // args[1] holds the JSON array of messages in this acknowledgement.
                        // Parsing runs on the io scheduler, so the list is changed and the adapter
                        // told about it only through runFromMainThread. subscribeMessages is
                        // called after the first page is shown, so live messages are appended
                        // after the history and not before it.
                        ChatUtils.parseMessagesObservable(new JSONArray(args[1].toString()), userInfo.getName()).subscribeOn(Schedulers.io()).subscribe(new Consumer<List<MessageItem>>() {
                            @Override
                            public void accept(@NonNull List<MessageItem> messageItems) throws Exception {
                                runFromMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        data.addAll(messageItems);
                                        adapter.notifyDataSetChanged();
                                        subscribeMessages();
                                    }
                                });
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }


    }

    /**
     * Fetches the page older than lastId. The array in args[1] is parsed once to test whether it
     * is empty and again to feed the parser. A non-empty page goes in at index 0 and is reported
     * as one range insert; for example, 20 older messages added to 5 shown make rows 0 to 19 new
     * and move the old rows to 20 to 24. An empty page marks the end of history, and an exception
     * only hides the overlay.
     */
    private synchronized void loadMessages(long lastId) {
        if (App.getChatBinder() != null) {
            App.getChatBinder().getService().getMessages(channelId, lastId, new Ack() {
                @Override
                public void call(Object... args) {
                    try {

                        if (new JSONArray(args[1].toString()).length() > 0) {
                            ChatUtils.parseMessagesObservable(new JSONArray(args[1].toString()), userInfo.getName()).subscribeOn(Schedulers.io()).subscribe(new Consumer<List<MessageItem>>() {
                                @Override
                                public void accept(@NonNull List<MessageItem> messageItems) throws Exception {
                                    // The page size is stored in the field so that the posted
                                    // runnable reports the same count it inserts.
                                    itemsCount = messageItems.size();
                                    enableSendMessage(true);
                                    runFromMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Inserting at 0 keeps the list ordered oldest to
                                            // newest above the rows already loaded.
                                            data.addAll(0, messageItems);
                                            adapter.notifyItemRangeInserted(0, itemsCount);
                                            chatListener.setLoading(false);
                                            showLoading(false);
                                        }
                                    });
                                }
                            });

                        } else {
                            isEndReached = true;
                            runFromMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoading(false);
                                }
                            });

                        }
                    } catch (Exception e) {
                        runFromMainThread(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(false);
                            }
                        });
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void sendMessage(String message) {
        // Without a bound chat service the message is not sent and no acknowledgement arrives.
        if (App.getChatBinder() != null)
            App.getChatBinder().getService().sendMessage(message, channelId, new Ack() {
                @Override
                public void call(Object... args) {
                    final List<MessageItem> sent = new ArrayList<>();
                    try {
                        // The server echoes the sent message back in args[1], and that echo, not
                        // the local text, is what gets appended, on the main thread. If parsing
                        // fails, nothing is added and no row is reported.
                        sent.addAll(ChatUtils.parseMessage(new JSONArray(args[1].toString()), userInfo.getName()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    runFromMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!sent.isEmpty()) {
                                data.addAll(sent);
                                adapter.notifyItemInserted(data.size() - 1);
                                // The scroll waits 100 ms and reads the adapter count when it
                                // runs, so it runs after the insert has been dispatched and lands
                                // on the newest row.
                                rvChat.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        rvChat.scrollToPosition(adapter.getItemCount() - 1);
                                    }
                                }, 100);
                            }
                        }
                    });

                }
            });
    }


    /**
     * Adapter over the fragment's list. The view type follows MessageItem.isOut and picks one of
     * two bubble layouts, and both are bound with the same steps. Long presses store the row
     * position through setLongClickItemPosition for onContextItemSelected to read, and taps are
     * pushed into two PublishSubjects, which deliver only to observers subscribed when the value
     * is emitted.
     */
    static class ChatRecyclerAdapter extends BaseRecyclerAdapter {
        private List<MessageItem> data;
        private Context context;
        private LayoutInflater inflater;
        private PublishSubject<String> onQuoteClick;
        private PublishSubject<Integer> onHideKBClick;

        /**
         * View type codes returned by getItemViewType and tested in onCreateViewHolder and
         * onBindViewHolder.
         */
        private static final int TYPE_IN = 0;
        private static final int TYPE_OUT = 1;

        /**
         * Admins are drawn in red and plain users in black. The moderator, mention and
         * quote-highlight colours come from resources in the constructor, so those three fields
         * are per-instance rather than static.
         */
        private static final int userColor = Color.BLACK;
        private final int moderColor;
        private static final int adminColor = Color.RED;
        private static final int colorTranspanent = Color.TRANSPARENT;
        private final int colorMention;
        private final int colorHightlight;

        class ViewHolderIn extends BaseViewHolder {
            TextView tvName;
            RelativeLayout rl;
            TextView tvMessage;
            PercentRelativeLayout prlCont;


            public ViewHolderIn(View itemView) {
                super(itemView);
                tvName = (TextView) itemView.findViewById(R.id.tvName);
                rl = (RelativeLayout) itemView.findViewById(R.id.rl);
                tvMessage = (TextView) itemView.findViewById(R.id.tvMessage);
                prlCont = (PercentRelativeLayout) itemView.findViewById(R.id.prlCont);
                // Each long-press listener records the adapter position at the moment of the press
                // and does not consume the event.
                rl.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        setLongClickItemPosition(getAdapterPosition());
                        return false;
                    }
                });
                prlCont.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        setLongClickItemPosition(getAdapterPosition());
                        // Returns false like the other views, so the long press reaches the parent
                        // and its context menu. onContextItemSelected reads the stored position.
                        return false;
                    }
                });
                // In the incoming bubble, a tap on the container only asks the fragment to hide
                // the keyboard and does not follow quotes.
                prlCont.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onHideKBClick.onNext(1);
                    }
                });
                tvMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the first quote of the message is followed. Its id has every square
                        // bracket removed before it is emitted, so [abc] becomes abc, and a
                        // message without quotes emits nothing.
                        String quoteMsg = getQuoteMessage(data.get(getAdapterPosition()).getQuotes());
                        if (!quoteMsg.isEmpty())
                            onQuoteClick.onNext(quoteMsg.replace("[", "").replace("]", ""));
                    }
                });
                tvMessage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        setLongClickItemPosition(getAdapterPosition());
                        return false;
                    }
                });
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onHideKBClick.onNext(1);
                    }
                });
            }
        }

        /**
         * Wired like ViewHolderIn, except that the bubble container has no tap listener, so a tap
         * there does not hide the keyboard.
         */
        class ViewHolderOut extends BaseViewHolder {
            TextView tvName;
            RelativeLayout rl;
            TextView tvMessage;
            PercentRelativeLayout prlCont;

            public ViewHolderOut(View itemView) {
                super(itemView);
                tvName = (TextView) itemView.findViewById(R.id.tvName);
                rl = (RelativeLayout) itemView.findViewById(R.id.rl);
                tvMessage = (TextView) itemView.findViewById(R.id.tvMessage);
                prlCont = (PercentRelativeLayout) itemView.findViewById(R.id.prlCont);
                rl.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        setLongClickItemPosition(getAdapterPosition());
                        return false;
                    }
                });
                prlCont.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        setLongClickItemPosition(getAdapterPosition());
                        return false;
                    }
                });
                tvMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String quoteMsg = getQuoteMessage(data.get(getAdapterPosition()).getQuotes());
                        if (!quoteMsg.isEmpty())
                            onQuoteClick.onNext(quoteMsg.replace("[", "").replace("]", ""));

                    }
                });
                tvMessage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        setLongClickItemPosition(getAdapterPosition());
                        return false;
                    }
                });
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onHideKBClick.onNext(1);
                    }
                });
            }
        }

        public ChatRecyclerAdapter(List<MessageItem> data, Context context) {
            // Keeps the caller's list reference, so the fragment's changes show after each notify
            // call without passing the list again.
            this.data = data;
            this.context = context;
            moderColor = ContextCompat.getColor(context, R.color.colorModer);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            onQuoteClick = PublishSubject.create();
            onHideKBClick = PublishSubject.create();
            colorMention = ContextCompat.getColor(context, R.color.colorMention);
            colorHightlight = ContextCompat.getColor(context, R.color.colorQuote);
        }

        @Override
        public int getItemViewType(int position) {
            // A true isOut selects the outgoing layout, and every other message uses the incoming
            // one.
            return data.get(position).isOut() ? TYPE_OUT : TYPE_IN;
        }

        public PublishSubject<String> getQuoteClickListener() {
            return onQuoteClick;
        }

        public PublishSubject<Integer> getOnHideKBClick() {
            return onHideKBClick;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_IN)
                return new ViewHolderIn(inflater.inflate(R.layout.item_chat_bubble_in, parent, false));
            else
                return new ViewHolderOut(inflater.inflate(R.layout.item_chat_bubble_out, parent, false));
        }

        @Override
        public void onBindViewHolder(final BaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            final MessageItem item = data.get(position);
            int messageColor = getMessageColor(item);
            int nameColor = getSenderColor(item);
            if (holder.getItemViewType() == TYPE_IN) {
                ViewHolderIn holderIn = (ViewHolderIn) holder;
                holderIn.tvName.setText(item.getSender());
                holderIn.tvMessage.setTextColor(messageColor);
                holderIn.tvName.setTextColor(nameColor);
                // Mentions are drawn bold italic, and mentions of the current user are also drawn
                // in the mention colour. The span ranges come from the model, and a range outside
                // the text makes setSpan throw; that exception is caught per span so the other
                // spans and the text are still applied.
                SpannableString ss = new SpannableString(item.getText());
                for (MessageItem.NickMention mention : item.getNickMentions()) {
                    try {
                        ss.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), mention.getStart(), mention.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (mention.isMe())
                            ss.setSpan(new ForegroundColorSpan(colorMention), mention.getStart(), mention.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
                // Quotes take the mention colour without a bold style.
                for (MessageItem.Quote quote : item.getQuotes()) {
                    try {
                        ss.setSpan(new ForegroundColorSpan(colorMention), quote.getStart(), quote.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                holderIn.tvMessage.setText(ss);
            } else {
                ViewHolderOut holderOut = (ViewHolderOut) holder;
                holderOut.tvName.setText(item.getSender());
                holderOut.tvMessage.setTextColor(messageColor);
                holderOut.tvName.setTextColor(nameColor);
                SpannableString ss = new SpannableString(item.getText());
                for (MessageItem.NickMention mention : item.getNickMentions()) {
                    try {
                        ss.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), mention.getStart(), mention.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (mention.isMe())
                            ss.setSpan(new ForegroundColorSpan(colorMention), mention.getStart(), mention.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                for (MessageItem.Quote quote : item.getQuotes()) {
                    try {
                        ss.setSpan(new ForegroundColorSpan(colorMention), quote.getStart(), quote.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                holderOut.tvMessage.setText(ss);
            }

            // The background is set in both branches because holders are recycled; a reused row
            // would otherwise keep an earlier highlight.
            if (item.isHighlighted())
                holder.itemView.setBackgroundColor(colorHightlight);
            else
                holder.itemView.setBackgroundColor(colorTranspanent);

        }

        private int getMessageColor(MessageItem item) {
            // Message text gets a colour only when an admin or a moderator announced it. Every
            // other case, an announced message from a plain user included, falls through to black.
            if (item.isAnnounced())
                if (item.getUserType() == MessageItem.USER_LEVEL.ADMIN)
                    return adminColor;
                else if (item.getUserType() == MessageItem.USER_LEVEL.MODERATOR)
                    return moderColor;
            return userColor;
        }

        private int getSenderColor(MessageItem item) {
            // Sender names are coloured by user level whether or not the message is announced.
            return item.getUserType() == MessageItem.USER_LEVEL.ADMIN ? adminColor : item.getUserType() == MessageItem.USER_LEVEL.MODERATOR ? moderColor : userColor;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        private String getQuoteMessage(List<MessageItem.Quote> quotes) {
            // Only the first quote counts. An empty string means there is no quote, and the tap
            // handlers then emit nothing.
            return !quotes.isEmpty() ? quotes.get(0).getQuoteId() : "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The long-clicked position is -1 when no row has been recorded, and then the menu action
        // does nothing here; only the room the pager shows acts, and an action it takes is
        // consumed, so the other rooms' fragments do not act on their own earlier long-press. The
        // mention and quote actions add text to the end of the current input and move the cursor
        // after it.
        int clickedPos = adapter.getLongClickItemPosition();
        if (clickedPos != -1 && getUserVisibleHint())
            switch (item.getItemId()) {
                case R.id.act_copy:
                    copyText(getString(R.string.textCopied), data.get(clickedPos).getText());
                    return true;
                case R.id.act_mention:
                    // With input hi and a sender nick, the field becomes "hi @nick " with the
                    // cursor at the end.
                    etMessage.setText(etMessage.getText() + " @" + data.get(clickedPos).getSender() + " ");
                    etMessage.setSelection(etMessage.length());
                    return true;
                case R.id.act_quote:
                    // The anchor is wrapped in square brackets, the same form the tap handlers
                    // strip when they jump back to the quoted message.
                    etMessage.setText(etMessage.getText() + " [" + data.get(clickedPos).getAnchor() + "] ");
                    etMessage.setSelection(etMessage.length());
                    return true;
            }
        return super.onContextItemSelected(item);
    }

    private InputFilter[] getMaxLengthFilter() {
        // Builds a single length filter from the user's limit. It is read once in onViewCreated,
        // so a later change to the limit does not reach the field.
        return userInfo != null ? new InputFilter[]{new InputFilter.LengthFilter(userInfo.getLimit())} : null;
    }

    private synchronized void enableChat() {
        // Replaces userInfo with the service's current copy, then enables or dims the input and
        // the send button according to canWrite. It is called by the mute poll every second and by
        // every moderation event except delete and flush. An exception while reading the
        // permission or updating the views is printed and ends the update.
        if (App.getChatBinder() != null) {
            userInfo = App.getChatBinder().getService().getUserInfo();
            try {
                boolean isChatEnabled = userInfo.canWrite();
                etMessage.setEnabled(isChatEnabled);
                // The disabled state is shown at 40 percent opacity, on both the input and the
                // send button.
                etMessage.setAlpha(isChatEnabled ? 1 : 0.4f);
                enableSendMessage(isChatEnabled);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }


    private void enableSendMessage(final boolean state) {
        // The change goes through runFromMainThread because loadMessages(long) also calls this
        // method from its parse callback.
        runFromMainThread(new Runnable() {
            @Override
            public void run() {
                ivSend.setAlpha(state ? 1f : 0.4f);
                ivSend.setEnabled(state);
            }
        });
    }

    public static ChatRoomFragment newInstance(String channelId) {
        final Bundle args = new Bundle();
        final ChatRoomFragment fragment = new ChatRoomFragment();
        // Stores the channel id under the "id" key, which onViewCreated reads back.
        args.putString("id", channelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("MIINE", "destroy");
        // Subscriptions are released in onDestroy and not in onPause, so a paused room keeps
        // receiving messages and keeps polling.
        unsubscibe();
        super.onDestroy();
    }

    /**
     * Subscribes a room whose view exists again, once it is the selected channel: the pager makes
     * the neighbouring rooms while another room is selected, and their subscriptions are null.
     */
    public void subscribe() {
        // Returns early when no view exists, because the subscriptions and the poll update views
        // that onViewCreated finds.
        if (getView() == null)
            return;
        unsubscibe();
        subscribeEvents();
        subscribeMessages();
        startCheckMute();
    }

    public void unsubscibe() {
        // Each disposable is checked for null because it may never have been created, for example
        // without a bound chat service; the fields keep the disposed objects afterwards.
        if (messageSubscription != null && !messageSubscription.isDisposed())
            messageSubscription.dispose();
        if (eventsSubscription != null && !eventsSubscription.isDisposed())
            eventsSubscription.dispose();
        if (muteDisposable != null && !muteDisposable.isDisposed())
            muteDisposable.dispose();
    }

    private void showLoading(boolean state) {
        // Reads rlLoading, so it can run only after onViewCreated has found that view.
        rlLoading.setVisibility(state ? View.VISIBLE : View.GONE);
    }

}
