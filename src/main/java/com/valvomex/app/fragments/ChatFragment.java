/*
 * Shows chat rooms as tabs over a ViewPager of ChatRoomFragment pages, fed by a chat service
 * reached through App.getChatBinder(). onCreate subscribes to the service's user-auth and
 * room-list streams. A room list replaces chats and rebuilds the whole pager and tab strip on the
 * main thread; an auth result with no name logs the user out. The selected room is passed to the
 * service as the selected channel, joined with joinChannel, and saved with DBHelper.setLastChat so
 * the next rebuild opens it. Subscriptions are disposed in onDestroy, and every service call is
 * skipped while the binder is null.
 */
package com.valvomex.app.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvomex.app.App;
import com.valvomex.app.DBHelper;
import com.valvomex.app.R;
import com.valvomex.app.activities.BaseActivity;
import com.valvomex.app.models.RoomItem;
import com.valvomex.app.tracker.AnswersEventHelper;
import com.valvomex.app.tracker.CustomEventFabric;
import com.valvomex.app.views.ChatUserInfo;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatFragment extends BaseFragment {

    private RelativeLayout rlLoading;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private ChatPagerAdapter adapter;

    /**
     * Shared by the room consumer and the tab listener; tab positions index into it in the same
     * order the adapter was filled from it.
     */
    private List<RoomItem> chats;

    /**
     * Both subscriptions stay null if the binder was null during onCreate.
     */
    private Disposable authSubscribtion;
    private Disposable roomsSubscription;

    private Consumer<ChatUserInfo> onUserAuth;
    private Consumer<List<RoomItem>> onRooms;

    /**
     * Index of the page whose ChatRoomFragment is currently subscribed; the tab listener
     * unsubscribes that page before moving on.
     */
    private int selectedChat = 0;

    public ChatFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendEnterChatEvent();
        chats = new ArrayList<>();
        onUserAuth = new Consumer<ChatUserInfo>() {
            @Override
            public void accept(@NonNull ChatUserInfo userInfo) throws Exception {
                // A null name is taken as a failed auth, and the logout is posted to the main
                // thread and runs only while the fragment is attached.
                if (userInfo.getName() == null)
                    runFromMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivity) getActivity()).logout();
                        }
                    });

                else Log.d("MIINE", "got auth");
            }
        };
        onRooms = new Consumer<List<RoomItem>>() {
            @Override
            public void accept(@NonNull List<RoomItem> roomItems) throws Exception {
                Log.d("MIINE", "got rooms");
                // Refilling in place keeps the list object that the tab listener reads from.
                chats.clear();
                chats.addAll(roomItems);
                setAdapterUI();
            }
        };
        subscribeUserAuth();
        subscribeRooms();

        // The subscriptions are made before startSocket is called.
        if (App.getChatBinder() != null) {
            App.getChatBinder().getService().startSocket();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    private void sendEnterChatEvent() {
        Map<String, String> params = new HashMap<>();
        // The device system locale's language code, for example "en".
        params.put("lang", Resources.getSystem().getConfiguration().locale.getLanguage());
        AnswersEventHelper.sendEvent(CustomEventFabric.getCustomEvent("chatOpened", params));
    }

    private void sendOpenRoomEvent(String roomName) {
        Map<String, String> params = new HashMap<>();
        // The room code is sent under the "lang" key.
        params.put("lang", roomName);
        AnswersEventHelper.sendEvent(CustomEventFabric.getCustomEvent("openRoom", params));
    }

    private void subscribeUserAuth() {
        if (App.getChatBinder() != null) {
            authSubscribtion = App.getChatBinder().getService().subscribeUserAuth(onUserAuth);
        }
    }

    private void subscribeRooms() {
        if (App.getChatBinder() != null) {
            roomsSubscription = App.getChatBinder().getService().subscribeGetRooms(onRooms);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rlLoading = (RelativeLayout) view.findViewById(R.id.rlLoading);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
        Log.d("MIINE", "start loading");
        showLoading(true);

    }

    private void showLoading(boolean show) {
        rlLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onDestroy() {
        // Disposes only subscriptions that were created and are still live.
        if (authSubscribtion != null && !authSubscribtion.isDisposed())
            authSubscribtion.dispose();
        if (roomsSubscription != null && !roomsSubscription.isDisposed())
            roomsSubscription.dispose();
        super.onDestroy();
    }

    private void setAdapterUI() {
        Log.d("MIINE", "setAdapterUI");
        runFromMainThread(new Runnable() {
            @Override
            public void run() {
                // An empty room list or a detached fragment skips the rebuild, but the spinner is
                // still hidden below.
                if (!chats.isEmpty() && isAdded()) {
                    // Each room list gets a new adapter with a new ChatRoomFragment for every
                    // room, under the child fragment manager.
                    adapter = new ChatPagerAdapter(getChildFragmentManager());
                    for (RoomItem room : chats) {
                        adapter.addFragment(ChatRoomFragment.newInstance(room.getCode()), room);
                    }
                    // The rooms the pager makes now subscribe to the starting room's pushes only
                    // when that room is the service's selected channel.
                    if (App.getChatBinder() != null)
                        App.getChatBinder().getService().setSelectedChannelId(adapter.getRoomAtPosition(getLastChatPosition()).getCode());
                    viewPager.setAdapter(adapter);

                    // The listeners of an earlier room list go; setupWithViewPager adds its own
                    // again.
                    tabLayout.clearOnTabSelectedListeners();
                    viewPager.clearOnPageChangeListeners();
                    tabLayout.setupWithViewPager(viewPager);

                    // Runs after setupWithViewPager, because that call creates the tabs that the
                    // custom views go into.
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        tabLayout.getTabAt(i).setCustomView(adapter.getCustomTabView(i));
                    }
                    int selectedTabIndex = getLastChatPosition();
                    selectedChat = selectedTabIndex;
                    // ViewPager raises limits below 1 to 1, so neighbouring pages are still kept.
                    viewPager.setOffscreenPageLimit(0);
                    viewPager.setCurrentItem(selectedTabIndex);
                    // Sets the selected state on the custom tab view so the starting tab is styled
                    // as chosen.
                    tabLayout.getTabAt(selectedTabIndex).getCustomView().setSelected(true);
                    // Listeners are added on every rebuild, after the earlier ones were cleared
                    // above, so a tab change runs one of them.
                    tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            if (App.getChatBinder() != null)
                                App.getChatBinder().getService().setSelectedChannelId(chats.get(tab.getPosition()).getCode());
                            if (adapter != null) {
                                // The previous page's fragment is unsubscribed before the new one
                                // subscribes, so one room at a time receives pushes.
                                ChatRoomFragment chatRoomFragment = (ChatRoomFragment) adapter.getItem(selectedChat);
                                if (chatRoomFragment != null)
                                    chatRoomFragment.unsubscibe();
                            }
                            selectedChat = tab.getPosition();
                            ((ChatRoomFragment) adapter.getItem(selectedChat)).subscribe();
                            sendOpenRoomEvent(chats.get(tab.getPosition()).getCode());
                            // Saved so getLastChatPosition opens this room on the next rebuild.
                            DBHelper.setLastChat(chats.get(tab.getPosition()).getCode());
                            viewPager.setCurrentItem(tab.getPosition(), true);
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });

                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            // Fires on swipes, and also on tab taps through the setCurrentItem
                            // call in the tab listener.
                            joinSelectedChannel();
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                    // setCurrentItem ran before this listener was added, so the starting room is
                    // joined directly here.
                    joinSelectedChannel();
                }
                showLoading(false);
            }
        });
    }

    // last opened room, or the user's language room if none was opened yet
    private int getLastChatPosition() {
        // Uses the saved last room code, or the user's language code when none is saved.
        String lastChatCode = DBHelper.getLastChat().isEmpty() ? DBHelper.getUserSettings(false).getLangCode() : DBHelper.getLastChat();
        // With rooms en, ru, de and a saved code "de", this returns 2; a code that matches no room
        // returns 0.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getRoomAtPosition(i).getCode().equals(lastChatCode)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Keeps fragments and rooms in two parallel lists that addFragment fills together, so index i
     * in both belongs to the same room.
     */
    class ChatPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<RoomItem> mRoomList = new ArrayList<>();

        public ChatPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment built in setAdapterUI instead of creating one.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, RoomItem roomItem) {
            mFragmentList.add(fragment);
            mRoomList.add(roomItem);
        }

        public RoomItem getRoomAtPosition(int position) {
            return mRoomList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mRoomList.get(position).getName();
        }

        public View getCustomTabView(int position) {
            RoomItem room = mRoomList.get(position);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_tab, null);
            TextView tvName = (TextView) view.findViewById(R.id.tvName);
            tvName.setText(room.getName());
            ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
            ivIcon.setImageResource(getRoomIcon(room.getCode()));
            return view;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // A NullPointerException from the base finishUpdate is caught and printed, so it does
            // not leave this method.
            try {
                super.finishUpdate(container);
            } catch (NullPointerException nullPointerException) {
                System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
            }
        }

        private int getRoomIcon(String code) {
            int flagResId;
            // Maps a room code to a flag drawable; "pt" and "br" share one, and any unknown code
            // gets the same flag as "ru".
            switch (code) {
                case "ru":
                    flagResId = R.drawable.ic_rus;
                    break;
                case "en":
                    flagResId = R.drawable.ic_amer;
                    break;
                case "pt":
                    flagResId = R.drawable.ic_brazil;
                    break;
                case "br":
                    flagResId = R.drawable.ic_brazil;
                    break;
                case "es":
                    flagResId = R.drawable.ic_espan;
                    break;
                case "cn":
                    flagResId = R.drawable.ic_china;
                    break;
                case "cz":
                    flagResId = R.drawable.ic_czech;
                    break;
                case "fr":
                    flagResId = R.drawable.ic_french;
                    break;
                case "de":
                    flagResId = R.drawable.ic_german;
                    break;
                case "it":
                    flagResId = R.drawable.ic_italian;
                    break;
                case "pl":
                    flagResId = R.drawable.ic_polish;
                    break;
                case "rs":
                    flagResId = R.drawable.ic_serb;
                    break;
                case "ua":
                    flagResId = R.drawable.ic_ukr;
                    break;
                default:
                    flagResId = R.drawable.ic_rus;
            }
            return flagResId;
        }
    }

    /**
     * Joins the room on the pager's current page; it reads adapter, so it is only called after
     * setAdapterUI has built one.
     */
    private void joinSelectedChannel() {
        if (App.getChatBinder() != null)
            App.getChatBinder().getService().joinChannel(adapter.getRoomAtPosition(viewPager.getCurrentItem()).getCode());
    }
}
