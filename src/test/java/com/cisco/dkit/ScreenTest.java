/*
 * Tests the reader screen on one MainActivity per test, built through an ActivityController so
 * that rotations can be driven. setUp first resets SelectionHelper's callbacks. The tests then
 * register callbacks, make plugin calls through Start.exec, and play selections, taps and
 * rotations through Start. Finally they read the screen back through Start.show.
 */
package com.cisco.dkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.SeekBar;

import com.cisco.dkit.plugins.SelectionHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The reader's screen: MainActivity with the plugins Cordova registers, the device's part played as the start plays it. */
@RunWith(DkitRunner.class)
public class ScreenTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// SelectionHelper keeps its callbacks in static fields, which this call nulls (the reset
		// test checks two of them), so each test starts without registered callbacks.
		call("SelectionHelper", "intializeCallbacks", "[]");
	}

	private List<String> call(String service, String action, String rawArgs) throws Exception {
		// A 300 ms wait keeps calls short; an answer that comes later stays in Start's queue until
		// a following await drains it.
		return Start.exec(activity, service, action, rawArgs, 300);
	}

	/**
	 * Index into Start.show's lines: 0 is the action bar, 1 the action mode, 2 the slider and 3
	 * the header.
	 */
	private String shown(int line) {
		return Start.show(activity).get(line);
	}

	/**
	 * Registers each named callback by calling its SelectionHelper action with no arguments; its
	 * answers come later, when the matching screen event happens.
	 */
	private void callbacks(String... actions) throws Exception {
		for (String action : actions) {
			call("SelectionHelper", action, "[]");
		}
	}

	@Test
	public void selectionMenuShowsTheTranslatedItemsAndAnswersTheirCallbacks() throws Exception {
		callbacks("initializeHighlight", "initializeNote");
		// There are three translated titles: the first two replace the selection menu's items, and
		// the third is the action bar's remove-highlight item, which later shows as [Effacer,
		// Annoter].
		call("SelectionHelper", "setTranslatedTitles", "[\"Surligner\",\"Annoter\",\"Effacer\"]");
		// a menu of fewer items than the WebView's usual four is replaced too
		Start.select(activity, "Copy", "Share");
		// Runs the main looper so that the replacement made on the action mode is in place when
		// show reads it.
		Start.await(300);
		assertEquals("action mode: [Surligner, Annoter]", shown(1));
		// Each tap yields exactly one answer, from the callback registered for that item.
		Start.tap(activity, "Surligner");
		assertEquals(Arrays.asList("SelectionHelper.initializeHighlight OK \"OK\""), Start.await(1000));
		Start.tap(activity, "Annoter");
		assertEquals(Arrays.asList("SelectionHelper.initializeNote OK \"OK\""), Start.await(1000));
		// the options menu is retitled too
		call("SelectionHelper", "highlightSelected", "[]");
		// highlightSelected shows the action bar, whose items now carry the translated
		// remove-highlight and note titles.
		assertEquals("action bar: [Effacer, Annoter]", shown(0));
	}

	@Test
	public void customActionModeOffLeavesTheSelectionMenuAlone() throws Exception {
		// rawArgs may be a bare value: false turns the custom action mode off, so the WebView's
		// four usual items stay.
		call("CustomActionMode", "toggle", "false");
		Start.select(activity);
		Start.await(300);
		assertEquals("action mode: [Copy, Share, Select all, Web search]", shown(1));
	}

	@Test
	public void highlightActionBarAnswersItsItemsAndHides() throws Exception {
		callbacks("initializeRemoveHighlight", "initializeNote");
		call("SelectionHelper", "highlightSelected", "[]");
		// Without translations, the bar shows the default English titles.
		assertEquals("action bar: [Remove highlight, Notes]", shown(0));
		Start.tap(activity, "Remove highlight");
		assertEquals(Arrays.asList("SelectionHelper.initializeRemoveHighlight OK \"OK\""), Start.await(1000));
		// A tap hides the bar, so highlightSelected must be called again before the next tap can
		// find an item.
		assertEquals("action bar: hidden", shown(0));
		call("SelectionHelper", "highlightSelected", "[]");
		Start.tap(activity, "Notes");
		assertEquals(Arrays.asList("SelectionHelper.initializeNote OK \"OK\""), Start.await(1000));
		assertEquals("action bar: hidden", shown(0));
	}

	@Test
	public void hideMenuHidesTheBarAndFinishesTheActionMode() throws Exception {
		// Both the action mode and the action bar are up before hideMenu runs.
		Start.select(activity);
		call("SelectionHelper", "highlightSelected", "[]");
		call("SelectionHelper", "hideMenu", "[]");
		// Lets the main looper run the hiding before the screen is read.
		Start.await(1000);
		assertEquals(Arrays.asList("action bar: hidden", "action mode: none"), Start.show(activity).subList(0, 2));
	}

	@Test
	public void rotationAnswersTheOrientationCallbacksAndEndsTheSelection() throws Exception {
		callbacks("initializeModeLandscape", "initializeModePortrait", "initializeOrientationChange");
		Start.select(activity);
		// Rotation is new qualifiers plus configurationChange, as the start's rotate line does it.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// A rotation answers the mode callback for the new orientation first, then the
		// orientation-change one, and ends the open selection.
		assertEquals(Arrays.asList("SelectionHelper.initializeModeLandscape OK \"OK\"",
				"SelectionHelper.initializeOrientationChange OK \"OK\""), Start.await(2000));
		assertEquals("action mode: none", shown(1));
		RuntimeEnvironment.setQualifiers("+port");
		// Turning back answers the portrait callback, so each registration answers more than once.
		controller.configurationChange();
		assertEquals(Arrays.asList("SelectionHelper.initializeModePortrait OK \"OK\"",
				"SelectionHelper.initializeOrientationChange OK \"OK\""), Start.await(2000));
	}

	@Test
	public void selectionHelperLanguageKeyboardAndReset() throws Exception {
		// en_US has no entry of its own: the "default" one answers
		assertEquals(Arrays.asList("SelectionHelper.getLanguage OK \"en\""), call("SelectionHelper", "getLanguage", "[]"));
		// A German default locale gives "de": the language follows Locale.getDefault() at the time
		// of the call.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(Arrays.asList("SelectionHelper.getLanguage OK \"de\""), call("SelectionHelper", "getLanguage", "[]"));
		} finally {
			// Restored in finally so that later tests run on US.
			Locale.setDefault(Locale.US);
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard state is read through Robolectric's InputMethodManager shadow.
		call("SelectionHelper", "hideKeyboard", "[]");
		assertFalse(shadowOf(imm).isSoftInputVisible());
		// Registers two callbacks, then resets: intializeCallbacks nulls the static fields checked
		// below.
		callbacks("initializeHighlight", "initializeOrientationChange", "intializeCallbacks");
		assertNull(SelectionHelper.addHighlightCallback);
		assertNull(SelectionHelper.initializeOrientationChangeCallback);
	}

	@Test
	public void preferencesAndNetworkActivityIndicator() throws Exception {
		// getPreference's "\"\"" argument is a JSON empty string, and its answer is the saved
		// value as text.
		call("UserPreferences", "savePreference", "true");
		assertEquals(Arrays.asList("UserPreferences.getPreference OK \"true\""), call("UserPreferences", "getPreference", "\"\""));
		// any text but "true" is saved as false
		call("UserPreferences", "savePreference", "yes");
		assertEquals(Arrays.asList("UserPreferences.getPreference OK \"false\""), call("UserPreferences", "getPreference", "\"\""));
		assertEquals(Arrays.asList("NetworkActivityIndicator.toggle OK \"toggled\""), call("NetworkActivityIndicator", "toggle", "\"\""));
	}

	@Test
	public void sliderShowsTheValueOfTheTotal() throws Exception {
		// Before any Slider call, the slider is hidden and both page labels are empty, hence the
		// bare spaces.
		assertEquals("slider: hidden, page  of ", shown(2));
		call("Slider", "showSlider", "\"\"");
		call("Slider", "setTotalPages", "120");
		call("Slider", "setSliderValue", "5");
		assertEquals("slider: shown, page 5 of 120", shown(2));
		SeekBar seekBar = activity.findViewById(R.id.seekBar);
		// From setTotalPages 120 and setSliderValue 5, the bar's max is 119 and its progress 4:
		// the bar counts pages from 0, while the labels count from 1.
		assertEquals(119, seekBar.getMax());
		assertEquals(4, seekBar.getProgress());
		call("Slider", "hideSlider", "\"\"");
		assertTrue(shown(2).startsWith("slider: hidden"));
	}

	@Test
	public void headerVisibilityTogglesTheStatusBar() throws Exception {
		// false sets the fullscreen system UI flag, which show reads as the header hidden.
		call("VisibilityFlagsHelper", "setHeaderVisibility", "false");
		assertEquals("header: hidden", shown(3));
		call("VisibilityFlagsHelper", "setHeaderVisibility", "true");
		assertEquals("header: shown", shown(3));
	}
}
