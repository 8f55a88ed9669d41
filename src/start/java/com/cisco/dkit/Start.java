package com.cisco.dkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the real MainActivity under Robolectric (the Android host here), then plays the
 * web UI's and the device's part with the lines of a calls file:
 * <pre>
 * Service action rawArgs    a plugin call, rawArgs as cordova.exec sends them (a JSON array or a bare value)
 * rotate landscape|portrait
 * select                    a text selection: an action mode with the WebView's usual items
 * tap Title                 taps the item of that title in the action mode, else in the options menu
 * show                      what the screen shows
 * </pre>
 * Every answer is printed as "Service.action STATUS message".
 * Usage: Start calls.txt [folder copied into the app's external files dir first]
 */
@RunWith(DkitRunner.class)
public class Start {

	/**
	 * Shared by every exec. A late answer to an earlier call can turn up in a later await, and an
	 * await that never runs leaves its answers queued.
	 */
	private static final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	public static void main(String[] args) {
		// The arguments go through system properties because JUnitCore builds Start itself, with
		// no arguments. With no arguments at all this line throws.
		System.setProperty("dkit.calls", args[0]);
		// An empty value means there is no folder to copy; copyInto then returns at once.
		System.setProperty("dkit.books", args.length > 1 ? args[1] : "");
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Exits with 0 only when the run had no failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// Maven's own downloads may have made the default SSL context before the pom's trust store was set
		SSLContext context = SSLContext.getInstance("TLS");
		// Null managers make the context take the default key and trust managers, so it picks up
		// the trust store properties as they stand now.
		context.init(null, null, null);
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Runs after setup because the target folder comes from the activity.
		copyInto(System.getProperty("dkit.books"), activity.getExternalFilesDir(null));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("dkit.calls")))) {
			// At most three parts, so rawArgs may hold spaces.
			String[] words = line.trim().split(" ", 3);
			// A comment needs "#" in the very first column; an indented "#" line is run as a call.
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			List<String> got;
			if (words[0].equals("rotate")) {
				// Any word but "landscape" gives portrait.
				RuntimeEnvironment.setQualifiers(words[1].equals("landscape") ? "+land" : "+port");
				controller.configurationChange();
				got = await(3000);
			} else if (words[0].equals("select")) {
				select(activity);
				got = await(3000);
			} else if (words[0].equals("tap")) {
				// Removes "tap " (4 characters), so "tap Select all" taps "Select all".
				tap(activity, line.trim().substring(4));
				got = await(3000);
			} else if (words[0].equals("show")) {
				got = show(activity);
			} else {
				// A one-word line throws here. A call with no rawArgs is sent as "[]".
				got = exec(activity, words[0], words[1], words.length > 2 ? words[2] : "[]");
			}
			for (String answer : got) {
				System.out.println("  " + answer);
			}
		}
	}

	/** The plugin that Cordova registered for the service. */
	public static CordovaPlugin plugin(Activity activity, String service) {
		CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
		return appView.getPluginManager().getPlugin(service);
	}

	/** Calls the plugin as Cordova does and returns the answers that come within the wait. */
	public static List<String> exec(Activity activity, String service, String action, String rawArgs)
			throws Exception {
		return exec(activity, service, action, rawArgs, 3000);
	}

	/** The same, waiting at most waitMs for a first answer. */
	public static List<String> exec(Activity activity, final String service, final String action,
			String rawArgs, long waitMs) throws Exception {
		// The callback id is "Service.action", which starts every printed answer.
		plugin(activity, service).execute(action, rawArgs, new CallbackContext(service + "." + action, null) {
			private boolean finished;

			// As Cordova's own: a callback takes no result once one without keepCallback has come
			@Override
			public synchronized void sendPluginResult(PluginResult result) {
				if (!finished) {
					finished = !result.getKeepCallback();
					// The int status is the enum's ordinal.
					answers.add(getCallbackId() + " " + PluginResult.Status.values()[result.getStatus()]
							+ " " + result.getMessage());
				}
			}
		});
		return await(waitMs);
	}

	/** Runs the main looper while answers may come: waitMs at most, 300 ms after the first one. */
	public static List<String> await(long waitMs) throws InterruptedException {
		List<String> got = new ArrayList<String>();
		long end = System.currentTimeMillis() + waitMs;
		// With waitMs 0 the loop never runs and nothing is drained.
		while (System.currentTimeMillis() < end) {
			// Each pass moves the looper clock 50 ms on but sleeps only about 5 ms, so posted
			// delays run faster than wall time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
			if (answers.drainTo(got) > 0) {
				// The window only shrinks. With waitMs 3000 and a first answer after 200 ms, it
				// closes at about 500 ms.
				end = Math.min(end, System.currentTimeMillis() + 300);
			}
		}
		return got;
	}

	/** Starts an action mode on the web view as its text selection does, with the usual items or those given. */
	public static ActionMode select(Activity activity, final String... titles) {
		CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
		return appView.getView().startActionMode(new ActionMode.Callback() {
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Without titles, the WebView's usual four are used.
				for (String title : titles.length > 0 ? titles : new String[] { "Copy", "Share", "Select all", "Web search" }) {
					menu.add(title);
				}
				return true;
			}

			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// False: nothing changes on prepare, so the items stay as created or as the
				// activity replaced them.
				return false;
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			public void onDestroyActionMode(ActionMode mode) {
			}
		}, ActionMode.TYPE_FLOATING);
	}

	/** Taps the item of that title in the action mode, else in the options menu. */
	public static void tap(Activity activity, String title) {
		// The activity's own field, so only an action mode the activity recorded is searched.
		ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
		MenuItem item = mode == null ? null : find(mode.getMenu(), title);
		if (item != null) {
			// The item's invoke, reached by reflection, runs it as a tap would.
			ReflectionHelpers.callInstanceMethod(item, "invoke");
		} else if ((item = find((Menu) ReflectionHelpers.getField(activity, "menu"), title)) != null) {
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		} else {
			// A missing title stops the whole run.
			throw new IllegalArgumentException("no item " + title);
		}
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; menu != null && i < menu.size(); i++) {
			// Titles must match exactly, case included; String.valueOf turns a null title into
			// "null" instead of throwing.
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** What the screen shows: action bar, action mode, slider and header. */
	public static List<String> show(MainActivity activity) {
		List<String> shown = new ArrayList<String>();
		ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
		// A hidden bar prints "hidden", not its menu.
		shown.add("action bar: " + (activity.getSupportActionBar().isShowing()
				? titles((Menu) ReflectionHelpers.getField(activity, "menu")) : "hidden"));
		shown.add("action mode: " + (mode == null ? "none" : titles(mode.getMenu())));
		View slider = activity.findViewById(R.id.slider);
		// The TextViews print as they are, so before any value comes the line reads "page  of ".
		shown.add("slider: " + (slider.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", page "
				+ ((TextView) activity.findViewById(R.id.pageNumber)).getText() + " of "
				+ ((TextView) activity.findViewById(R.id.totalPageNumber)).getText());
		// The header counts as hidden while the decor view has SYSTEM_UI_FLAG_FULLSCREEN.
		boolean fullscreen = (activity.getWindow().getDecorView().getSystemUiVisibility()
				& View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
		shown.add("header: " + (fullscreen ? "hidden" : "shown"));
		return shown;
	}

	private static String titles(Menu menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; menu != null && i < menu.size(); i++) {
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
		}
		// Prints as "[a, b]"; a null or empty menu gives "[]".
		return titles.toString();
	}

	/** Copies a folder's files into the app's external files dir (where downloaded books lie). */
	public static void copyInto(String from, File filesDir) throws Exception {
		if (from == null || from.isEmpty()) {
			return;
		}
		final Path source = Paths.get(from);
		try (Stream<Path> paths = Files.walk(source)) {
			// Files.walk gives a folder before its contents, so each folder exists before its
			// files are copied. The source root itself maps to filesDir.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = filesDir.toPath().resolve(source.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					// Files already there are overwritten.
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
