/*
 * This activity hosts the Cordova web view for the reader and adds native pieces over it: a page
 * slider, a custom text-selection menu with two entries, and an options menu. User actions and
 * orientation changes go back to the plugin layer by sending kept-alive OK results to static
 * callbacks held by SelectionHelper. The selection-menu titles come from setTranslatedTitle, which
 * relies on onCreateOptionsMenu having stored the menu first. Slider visibility and the end of the
 * selection mode are scheduled through Handler delays instead of being applied at once.
 */
package com.cisco.dkit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cisco.dkit.plugins.SelectionHelper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;

public class MainActivity extends CordovaActivity {
	
	/*********************
	 * instance variables
	 ********************/
	SelectionHelper selectionHelper;
	/**
	 * Inflated from R.layout.slider in onCreate and toggled by hideSlider and showSlider.
	 */
	private View slider;
	private TextView pageNumber;
	private TextView totalPageNumber;
	private SeekBar seekBar;
	private ActionMode actionMode;
	private Menu menu;
	/**
	 * True only while addHighlight or addNote is sending its result, and the menu listener ignores
	 * clicks while it is set. removeHighlight and hideActionModeIfPresent also reset it.
	 */
	private boolean highlightOrNoteInProgress = false;
	/**
	 * When true, onActionModeStarted replaces the selection menu's system entries with the
	 * highlight and note entries. It is set through isCustomMenu(boolean).
	 */
	private boolean isCustomMenu = true;
	/**
	 * These labels stay null until setTranslatedTitle runs. The menu listener compares item titles
	 * against them.
	 */
	private String highlightTitle;
	private String noteTitle;
	/**
	 * Both custom selection items share this listener. The items are added without ids, so it
	 * picks the action by comparing the clicked title with highlightTitle and noteTitle. It
	 * returns true in every case, including an action already in progress or a title that matches
	 * neither.
	 */
	private MenuItem.OnMenuItemClickListener menuClickListner = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			Log.d("Dkit", "saasaas");
			if (highlightOrNoteInProgress) {
				return true;
			} else {
				if (item.getTitle().equals(highlightTitle)) {
					MainActivity.this.addHighlight();
				} else if (item.getTitle().equals(noteTitle)) {
					MainActivity.this.addNote();
				}
				return true;
			}
		}
	};

	/*********************
	 * lifecycle methods
	 ********************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Loads Cordova's configured start page into the web view.
		loadUrl(launchUrl);
		// enable web-view debugging in debuggable builds only
		WebView.setWebContentsDebuggingEnabled(
				(getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		// hide default action-bar
		Resources resources = getResources();
		// The bar is hidden at once, but it keeps this background for when showActionBar makes it
		// visible again.
		Bitmap bitmap = BitmapFactory.decodeResource(resources,
				R.drawable.cab_background_top_holo_light);
		BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);

		getSupportActionBar().hide();
		getSupportActionBar().setBackgroundDrawable(drawable);

		// page slider over the bottom of the web view, hidden until showSlider
		getLayoutInflater().inflate(R.layout.slider, (ViewGroup) findViewById(android.R.id.content));
		slider = findViewById(R.id.slider);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		pageNumber = (TextView) findViewById(R.id.pageNumber);
		totalPageNumber = (TextView) findViewById(R.id.totalPageNumber);
	}

	/*********************
	 * overriding default methods
	 ********************/
	@Override
	public void onActionModeStarted(ActionMode mode) {

		super.onActionModeStarted(mode);
		// Keeps the support action bar hidden while the selection mode is active.
		hideActionBarIfPresent(); 

		// The mode is stored so hideActionModeIfPresent can finish it later, and
		// onActionModeFinished clears it.
		actionMode = mode;
		if (isCustomMenu) {

			Log.d("Dkit", "onActionModeStarted ...");
			Menu menu = mode.getMenu();
			Log.d("Dkit", String.valueOf(menu.size()));
			if (menu.size() > 2) {
				Log.d("Dkit", menu.getItem(2).toString());
			}
			// Every system entry is removed. The two custom entries are then added with the titles
			// from setTranslatedTitle, highlight first and then note.
			menu.clear();
			Log.d("Dkit", String.valueOf(menu.size()));

			MenuItem addHighlight = menu.add(highlightTitle);
			MenuItem addNote = menu.add(noteTitle);

			addHighlight.setOnMenuItemClickListener(menuClickListner);
			addNote.setOnMenuItemClickListener(menuClickListner);
			
			Log.d("Dkit", String.valueOf(menu.size()));
			
			// Asks the mode to recompute its content area, because its menu has just changed.
			mode.invalidateContentRect();
		}
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		Log.d("Dkit", "onActionModeFinished ...");
		super.onActionModeFinished(mode);
		// Cleared so that a delayed hideActionModeIfPresent does not finish a mode that has
		// already ended.
		this.actionMode = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		hideActionMode(); 
		if(isCustomMenu){
			hideActionMode();
		}
		
		// Any orientation other than landscape, including undefined, is reported as portrait.
		String deviceOrientation = "modePortrait";
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			deviceOrientation = "modeLandscape";
		}

		// One OK result with keepCallback set goes to the matching orientation callback and then
		// to the general orientation callback, so each of them can fire again on later changes. A
		// callback that is still null is not yet registered and is skipped.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
		pluginResult.setKeepCallback(true);

		if (deviceOrientation.equals("modeLandscape")) {
			if (SelectionHelper.initializeModeLandscapeCallback != null) {
				SelectionHelper.initializeModeLandscapeCallback
				.sendPluginResult(pluginResult);
			}

		} else {
			if (SelectionHelper.initializeModePortraitCallback != null) {
				SelectionHelper.initializeModePortraitCallback
				.sendPluginResult(pluginResult);
			}
		}
		if (SelectionHelper.initializeOrientationChangeCallback != null) {
			SelectionHelper.initializeOrientationChangeCallback
			.sendPluginResult(pluginResult);
		}
	}

	/*********************
	 * custom methods
	 ********************/

	// Respond to Add Highlight menu item
	public void addHighlight() {
		// The send happens within this call, so the flag only covers the time spent sending.
		// SelectionHelper.addHighlightCallback must be set before the highlight entry is clicked.
		highlightOrNoteInProgress=true;
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
		pluginResult.setKeepCallback(true);
		SelectionHelper.addHighlightCallback.sendPluginResult(pluginResult);
		highlightOrNoteInProgress=false;
	}

	// Respond to Add Note menu item
	public void addNote() {
		// This follows the same pattern as addHighlight, using addNoteCallback, which must be set
		// before use.
		highlightOrNoteInProgress=true;
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
		pluginResult.setKeepCallback(true);
		SelectionHelper.addNoteCallback.sendPluginResult(pluginResult);
		highlightOrNoteInProgress=false;
	}

	// Respond to Remove Highlight menu item
	public void removeHighlight() {
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
		pluginResult.setKeepCallback(true);
		SelectionHelper.removeHighlightCallback.sendPluginResult(pluginResult);
		// Unlike addHighlight, this also hides the action bar after sending.
		hideActionBarIfPresent(); 
		highlightOrNoteInProgress=false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("Dkit", "onCreateOptionsMenu ...");
		// The menu is kept so setTranslatedTitle can rename its items, and that method needs this
		// to have run first.
		this.menu = menu;
		getMenuInflater().inflate(R.menu.context_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The notes entry adds a note and also hides the action bar. Any other item is accepted
		// and does nothing.
		if (item.getItemId() == R.id.removeHighlight) {
			removeHighlight();
		} else if (itemId == R.id.notes) {
			addNote();
			hideActionBarIfPresent(); 
		}
		return true;
	}

	public void hideActionBarIfPresent() {	
		if (getSupportActionBar().isShowing()) {
			getSupportActionBar().hide();
		}
	}

	public void showActionBar() {
		if (!getSupportActionBar().isShowing()) {
			getSupportActionBar().show();
		}
	}
	/**
	 * Finishes the stored mode if there is one, and clears the in-progress flag either way.
	 */
	private void hideActionModeIfPresent() {
		// Stop the context mode
		if (actionMode != null) {
			actionMode.finish();
		}
		highlightOrNoteInProgress=false;
	}
	/**
	 * The action bar hides at once, and the mode finishes 1500 ms later. new Handler() binds to
	 * the calling thread's Looper, so this must be called on a thread that has one, such as the UI
	 * thread.
	 */
	public void hideActionMode() {
		// hide the context action bar, if present
		hideActionBarIfPresent();
		// finish the action mode after a delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideActionModeIfPresent();
			}
		}, 1500);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Uses the decor view's window token, so the keyboard closes whichever view in the
			// window has focus.
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	/**
	 * The 200 ms delay is shorter than showSlider's 400 ms. If both are called at the same moment,
	 * hide runs at 200 ms and show at 400 ms, so the slider ends up visible.
	 */
	public void hideSlider() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				slider.setVisibility(View.GONE);
			}
		}, 200);
	}

	public void showSlider() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				slider.setVisibility(View.VISIBLE);
			}
		}, 400);
	}

	/**
	 * Pages are numbered from 1 and the seek bar counts from 0. For example, value 5 sets progress
	 * 4 and the label "5".
	 */
	public void setSliderValue(int value) {
		seekBar.setProgress(value - 1);
		pageNumber.setText(String.valueOf(value));
	}

	/**
	 * menu must already be stored by onCreateOptionsMenu. The note title is used both for the
	 * selection entry and for the options item R.id.notes.
	 */
	public void setTranslatedTitle(String highlightTitle, String noteTitle,
			String removeHighlightTitle) {
		Log.d("DKIT", "INSIDE setTranslatedTitle");
		this.highlightTitle = highlightTitle;
		this.noteTitle = noteTitle;
		menu.findItem(R.id.removeHighlight).setTitle(removeHighlightTitle);
		menu.findItem(R.id.notes).setTitle(noteTitle);
	}

	/**
	 * For 10 pages the max is 9, so progress 0 to 9 maps to pages 1 to 10, matching
	 * setSliderValue.
	 */
	public void setTotalPages(int value) {
		seekBar.setMax(value - 1);
		totalPageNumber.setText(String.valueOf(value));
	}

	public void isCustomMenu(boolean isCustomMenu) {
		this.isCustomMenu = isCustomMenu;
	}

	// shows or hides the status bar
	public void setHeaderVisible(final boolean isVisible) {
		// Window flags are changed through runOnUiThread, so this can be called from a non-UI
		// thread. FULLSCREEN hides the status bar and VISIBLE shows it again.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWindow().getDecorView().setSystemUiVisibility(
						isVisible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
		});
	}
}
