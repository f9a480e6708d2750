/*
 * Runs the app's main screen: a navigation drawer whose rows open content fragments or the
 * settings screen, a language picker popup, and a banner that can be dismissed. onCreate wires the
 * banner, the language popup and the drawer in that order. It then opens the last saved screen, or
 * chat when started with a "push" extra, and may ask the user to set a PIN. initDrawer builds the
 * row list that onItemClick and selectDrawerItem index by position, and starts a background fetch
 * whose result fills App.activeContracts.
 */
package com.valvomex.app.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.valvomex.app.App;
import com.valvomex.app.DBHelper;
import com.valvomex.app.MyAlarmReceiver;
import com.valvomex.app.R;
import com.valvomex.app.ServerApi;
import com.valvomex.app.adapters.DrawerAdapter;
import com.valvomex.app.fragments.AffiliationFragment;
import com.valvomex.app.fragments.CalculatorFragment;
import com.valvomex.app.fragments.ChatFragment;
import com.valvomex.app.fragments.DashboardFragment;
import com.valvomex.app.fragments.SupportFragment;
import com.valvomex.app.models.DrawerItem;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityNew extends BaseActivity implements AdapterView.OnItemClickListener {

	// Drawer positions
	private static final int WALLET = 0;
	private static final int CHAT = 1;
	private static final int AFFILIATION = 2;
	private static final int CALCULATOR = 3;
	/**
	 * Position 4 is the divider row added in initDrawer, so support is 5. The last row, 6, is
	 * settings and has no constant because selectDrawerItem detects it as data.size() - 1.
	 */
	private static final int SUPPORT = 5;

	private Toolbar toolbar;
	/**
	 * Action bar text for the selected row, set in selectDrawerItem and reapplied by the drawer
	 * toggle each time the drawer opens or closes.
	 */
	private String title = "";
	/**
	 * Index of the selected row, written to and read from the saved state under "pos".
	 */
	private int titlePos = 0;

	private DrawerLayout mDrawer;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView lvNavigation;
	private ImageView ivLang;
	private TextView tvLang;
	private RoundedImageView ivBanner;
	private PercentRelativeLayout lLang;
	private RelativeLayout rlBannerLayout;
	private View vDown;
	private View vUp;
	private ImageView ivClose;
	private PopupMenu popup;

	DrawerAdapter adapter;
	/**
	 * Row order defines drawer positions, so it must stay in step with the position constants
	 * above.
	 */
	private List<DrawerItem> data;

	private MyAlarmReceiver alarm = new MyAlarmReceiver();
	/**
	 * Acquired in onCreate and released in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;


	@Override
	protected void onCreate(
		@Nullable Bundle savedInstanceState
	) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ivBanner   = (RoundedImageView)findViewById(R.id.ivBanner);
		ivClose   = (ImageView)findViewById(R.id.ivClose);
		rlBannerLayout  = (RelativeLayout) findViewById(R.id.rlBannerLayout);



		rlBannerLayout.setVisibility(View.GONE);
		rlBannerLayout.setAlpha(0.0f);

		// The banner is visible and opaque only while DBHelper reports it was never closed. Both
		// tap handlers below record the close, so it stays hidden on later launches.
		rlBannerLayout.setVisibility(!DBHelper.isBannerClosed()?View.VISIBLE:View.GONE);
		rlBannerLayout.setAlpha(!DBHelper.isBannerClosed()?1.0f:0.0f);

		// mDrawer is assigned further down in onCreate, but this listener only reads it when
		// tapped, after onCreate has finished.
		ivClose.setOnClickListener((v)->{
			rlBannerLayout.setVisibility(View.GONE);
			mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

			sendCloseBannerEvent();

			DBHelper.setBannerClosed();


		});
		// Tapping the banner counts as closing it for future launches, then hands the layout to
		// openBannerUrl.
		ivBanner.setOnClickListener((v)->{
			DBHelper.setBannerClosed();
			sendOpenBannerEvent();
			mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			openBannerUrl(rlBannerLayout);

		});
		// An empty listener makes the layout consume taps, so touches on the banner area do not
		// fall through to the views behind it.
		rlBannerLayout.setOnClickListener((v)->{});

		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyWakeLock");
		wakeLock.acquire();

		toolbar = findViewById(R.id.toolbar);
		mDrawer = findViewById(R.id.drawer_layout);

		// Restores the row index saved by onSaveInstanceState when the activity is recreated.
		if (savedInstanceState != null && savedInstanceState.containsKey("pos"))
			titlePos = savedInstanceState.getInt("pos");

		View logo = findViewById(R.id.logo);
		logo.setOnClickListener(null);
		lvNavigation = findViewById(R.id.left_drawer);
		vUp = findViewById(R.id.vUp);
		vDown = findViewById(R.id.vDown);
		ivLang = findViewById(R.id.ivLang);
		tvLang = findViewById(R.id.tvLang);
		lLang = findViewById(R.id.lLang);
		// initPopup must run first: initLangMenu reads item titles from the popup's menu through
		// getLangNameText.
		initPopup();
		initLangMenu();

		// MenuPopupHelper shows the popup's menu with icons forced on. The up and down arrow views
		// swap while it is open and swap back on dismiss.
		lLang.setOnClickListener(view -> {
			MenuPopupHelper menuHelper = new MenuPopupHelper(this, (MenuBuilder) popup.getMenu(), lLang);
			menuHelper.setForceShowIcon(true);
			menuHelper.setOnDismissListener(() -> {
				vUp.setVisibility(View.VISIBLE);
				vDown.setVisibility(View.GONE);
			});
			menuHelper.setGravity(Gravity.LEFT);
			menuHelper.show();
			vUp.setVisibility(View.GONE);
			vDown.setVisibility(View.VISIBLE);
		});

		// initDrawer creates mDrawerToggle and fills data, so it must come before
		// addDrawerListener and selectDrawerItem.
		initDrawer();

		mDrawer.addDrawerListener(mDrawerToggle);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The saved screen is never the settings row, because onItemClick skips saving that
		// position.
		int posToSelect = DBHelper.getLastScreen();

		if (getIntent().getBooleanExtra("push", false)) {
			posToSelect = CHAT;
		}
		selectDrawerItem(posToSelect, data.get(posToSelect));

		// Asks only when no PIN exists and the user has not declined before. The dialog's cancel
		// button records the refusal, so the prompt does not return.
		if (DBHelper.getPincode() == null && !DBHelper.getPincodeCanceled()) {
			showRequestPinDialog().show();
		}
	}

	/**
	 * Choosing a language updates the label and flag, then stores and applies the code through
	 * saveNewLang. Dismissing the menu restores the arrow views.
	 */
	private void initPopup() {
		popup = new PopupMenu(this, lLang);
		popup.getMenuInflater().inflate(R.menu.menu_popup, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				tvLang.setText(getLangShortName(item.getTitle().toString()));
				ivLang.setImageResource(getLangIcon(item.getItemId()));
				saveNewLang(item.getItemId());
				return true;
			}
		});
		popup.setOnDismissListener(menu -> {
			vUp.setVisibility(View.VISIBLE);
			vDown.setVisibility(View.GONE);
		});
	}

	private void initLangMenu() {
		String langCode = DBHelper.getUserSettings(false).getLangCode();
		ivLang.setImageResource(getLangIcon(langCode));
		tvLang.setText(getLangNameText(langCode));
	}

	/**
	 * Maps a stored code, compared in lower case, to the short title of the matching popup item.
	 * Both "zh-rtw" and "zh-rhk" use the pop_zh_t item, and any other code falls back to the
	 * pop_en item. langCode must not be null.
	 */
	private String getLangNameText(String langCode) {
		switch (langCode.toLowerCase()) {
			case "en":
				return getLangShortName(popup.getMenu().findItem(R.id.pop_en).getTitle().toString());
			case "ru":
				return getLangShortName(popup.getMenu().findItem(R.id.pop_ru).getTitle().toString());
			case "pt":
				return getLangShortName(popup.getMenu().findItem(R.id.pop_pt).getTitle().toString());
			case "zh-rcn":
				return getLangShortName(popup.getMenu().findItem(R.id.pop_zh_s).getTitle().toString());
			case "zh-rtw":
				return getLangShortName(popup.getMenu().findItem(R.id.pop_zh_t).getTitle().toString());
			case "zh-rhk":
				return getLangShortName(popup.getMenu().findItem(R.id.pop_zh_t).getTitle().toString());
			case "hi":
				return getLangShortName(popup.getMenu().findItem(R.id.pop_hi).getTitle().toString());
			default:
				return getLangShortName(popup.getMenu().findItem(R.id.pop_en).getTitle().toString());

		}
	}

	/**
	 * The regex removes the first space and everything after it, because the group matches any run
	 * to the end. For example, "A B C" becomes "A" and "Name (X)" becomes "Name".
	 */
	private String getLangShortName(String name) {
		return name.replaceAll(" (.+)", "");
	}


	/**
	 * Unknown item ids keep the "en" default. The code is lower-cased before it is stored and
	 * applied, which matches the lower-case keys that getLangIcon and getLangNameText compare
	 * against.
	 */
	private void saveNewLang(int itemId) {
		String langCode = "en";
		switch (itemId) {
			case R.id.pop_en:
				langCode = "en";
				break;
			case R.id.pop_ru:
				langCode = "ru";
				break;
			case R.id.pop_pt:
				langCode = "pt";
				break;
			case R.id.pop_zh_s:
				langCode = "zh-rCN";
				break;
			case R.id.pop_zh_t:
				langCode = "zh-rTW";
				break;
			case R.id.pop_hi:
				langCode = "hi";
				break;
		}
		DBHelper.saveLang(langCode.toLowerCase());
		setNewLocal(langCode.toLowerCase());
	}

	/**
	 * Picks the flag for a stored code, compared in lower case. All three Chinese variants share
	 * one icon, and unknown codes get the "en" icon. langCode must not be null.
	 */
	private int getLangIcon(String langCode) {
		switch (langCode.toLowerCase()) {
			case "en":
				return R.drawable.ic_amer;
			case "ru":
				return R.drawable.ic_rus;
			case "pt":
				return R.drawable.ic_brazil;
			case "zh-rcn":
				return R.drawable.ic_china2;
			case "zh-rtw":

				return R.drawable.ic_china2;
			case "zh-rhk":

				return R.drawable.ic_china2;
			case "hi":
				return R.drawable.ic_hindi;
			default:
				return R.drawable.ic_amer;
		}
	}


	/**
	 * Same mapping as the String overload, but keyed by popup item id, for use when a menu item is
	 * tapped.
	 */
	private int getLangIcon(int itemId) {
		switch (itemId) {
			case R.id.pop_en:
				return R.drawable.ic_amer;
			case R.id.pop_ru:
				return R.drawable.ic_rus;
			case R.id.pop_pt:
				return R.drawable.ic_brazil;
			case R.id.pop_zh_s:
				return R.drawable.ic_china2;
			case R.id.pop_zh_t:
				return R.drawable.ic_china2;
			case R.id.pop_hi:
				return R.drawable.ic_hindi;
			default:
				return R.drawable.ic_amer;
		}
	}

	/**
	 * The contract request runs on the io scheduler and its result is delivered on the main
	 * thread. A failure is shown as a toast with the activity as context, and the drawer rows are
	 * built without waiting for the reply.
	 */
	private void initDrawer() {
		Observable.fromCallable(() -> ServerApi.getUserContracts(DBHelper.getTokenEnc()))
			.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
			.subscribe(this::onUserContractReceived,
				e -> Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show());

		// Resulting positions: 0 wallet, 1 chat, 2 coins, 3 calculator, 4 divider, 5 support, 6
		// settings.
		data = new ArrayList<>();
		data.add(new DrawerItem(getString(R.string.itemWallet), R.drawable.dashboard, DrawerItem.TYPE.ITEM));
		data.add(new DrawerItem(getString(R.string.itemChat), R.drawable.ic_chat, DrawerItem.TYPE.ITEM));
		data.add(new DrawerItem(getString(R.string.itemCoins), R.drawable.ic_coins, DrawerItem.TYPE.ITEM));
		data.add(new DrawerItem(getString(R.string.itemCalculator), R.drawable.ic_calculator, DrawerItem.TYPE.ITEM));

		data.add(new DrawerItem(DrawerItem.TYPE.DIVIDER));

		data.add(new DrawerItem(getString(R.string.itemSupport), R.drawable.ic_support, DrawerItem.TYPE.ITEM));
		data.add(new DrawerItem(getString(R.string.itemSettings), R.drawable.settings, DrawerItem.TYPE.ITEM));

		adapter = new DrawerAdapter(data, this);

		lvNavigation.setAdapter(adapter);
		lvNavigation.setOnItemClickListener(this);

		// Resets the action bar title whenever the drawer opens or closes, and hides the soft
		// keyboard on open.
		mDrawerToggle = new ActionBarDrawerToggle(this,
			mDrawer,
			R.string.drawer_open,
			R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				getSupportActionBar().setTitle(title);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				hideSoftKeyboard(drawerView);
				getSupportActionBar().setTitle(title);
			}
		};
	}

	/**
	 * org.json's get throws when a key is absent rather than returning null. A reply missing any
	 * of "mro", "btc" or "eth", or their "accs" field, therefore ends in the catch block.
	 * Contracts already added before that point stay in the set. A nonzero "mro" count is recorded
	 * as "xmr".
	 */
	private void onUserContractReceived(JSONObject jsonObject) {
		try {
			if (jsonObject.get("mro") != null) {
				int mroAccs = Integer.parseInt(jsonObject.getJSONObject("mro").getString("accs"));
				int btcAccs = Integer.parseInt(jsonObject.getJSONObject("btc").getString("accs"));
				int ethAccs = Integer.parseInt(jsonObject.getJSONObject("eth").getString("accs"));
				if (btcAccs != 0)
					App.activeContracts.add("btc");
				if (ethAccs != 0)
					App.activeContracts.add("eth");
				if (mroAccs != 0)
					App.activeContracts.add("xmr");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(
		AdapterView<?> parent,
		View view,
		int position,
		long id
	) {
		// Only rows before the last one are remembered. With seven rows, tapping settings (6) does
		// not overwrite the last screen, so the next launch reopens a content screen.
		if (position != data.size() - 1 && position != data.size())
			DBHelper.setLastScreen(position);
		selectDrawerItem(position, data.get(position));
	}

	/**
	 * The last row starts SettingsActivity and leaves the current fragment in place. Every other
	 * position maps to a fragment class, and the divider (4) falls to the dashboard default.
	 */
	public void selectDrawerItem(
		int pos,
		DrawerItem item
	) {
		if (pos == data.size() - 1) {
			Intent intent = new Intent(this, SettingsActivity.class);
			this.startActivity(intent);
		} else {
			Fragment fragment = null;
			Class fragmentClass;

			switch (pos) {
				case WALLET:
					fragmentClass = DashboardFragment.class;
					break;
				case CHAT:
					fragmentClass = ChatFragment.class;
					break;
				case AFFILIATION:
					fragmentClass = AffiliationFragment.class;
					break;
				case CALCULATOR:
					fragmentClass = CalculatorFragment.class;
					break;
				case SUPPORT:
					fragmentClass = SupportFragment.class;
					break;
				case SUPPORT + 1:
					fragmentClass = SupportFragment.class;
					break;
				default:
					fragmentClass = DashboardFragment.class;
			}

			Fragment lastFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// Replacing happens only when a different class is shown. Tapping the current screen
			// again just closes the drawer and keeps that fragment's state.
			if (lastFragment == null || lastFragment.getClass() != fragmentClass) {
				try {
					// newInstance needs a public no-argument constructor on the fragment class.
					fragment = (Fragment)fragmentClass.newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				ft.replace(R.id.content_frame, fragment).commit();
				title = item.getName();
			}
		}
		// Keeps titlePos and the action bar title on the chosen row. titlePos is the value
		// onSaveInstanceState stores.
		if (pos != data.size() - 1) {
			titlePos = pos;
			title = data.get(titlePos).getName();
			setTitle(data.get(titlePos).getName());
		}
		mDrawer.closeDrawers();
	}

	@Override
	public void setTitle(
		CharSequence title
	) {
		// Routes titles to the support action bar, which only exists after setSupportActionBar in
		// onCreate. onCreate selects the first screen after that call for this reason.
		getSupportActionBar().setTitle(title);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		wakeLock.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on every resume, so a change to the keep-screen setting made in settings takes
		// effect when the user returns here.
		if (DBHelper.isKeepScreen())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPostCreate(
		Bundle savedInstanceState
	) {
		super.onPostCreate(savedInstanceState);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same "pos" key.
		outState.putInt("pos", titlePos);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle resync its indicator after rotation or other configuration changes.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home button taps open or close the drawer. Other items go to the default handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the dialog but leaves showing it to the caller. It cannot be dismissed by back or an
	 * outside tap, so the user must pick a button. OK opens AuthenticationActivity with extra
	 * "data" set to 1.
	 */
	private AlertDialog showRequestPinDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.setPinPlease))
			.setPositiveButton(android.R.string.ok, (dialog, id) -> {
				startActivity(new Intent(this, AuthenticationActivity.class).putExtra("data", AuthenticationActivity.MODE_FIRST_PASS));
				dialog.dismiss();
			})
			.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
				DBHelper.setPincodeCanceled();
				dialog.dismiss();
			});
		builder.setCancelable(false);
		return builder.create();
	}

}
