package com.fendedex.designer;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the parts of Android that Robolectric leaves to the test: it runs the services the app
 * starts and lets the main looper and the app's background work run.
 */
public final class Host {

	private Host() {
	}

	/**
	 * Forgets the database helpers a test before opened: the app keeps them in static fields, which
	 * would outlive the files of that test's application. The sync helper, which keeps the pending
	 * requests of the test before, is forgotten too.
	 */
	public static void forgetDatabases() throws Exception {
		for (Class<?> type : new Class<?>[] { com.fendedex.designer.provider.CatalogDatabase.class,
				com.fendedex.designer.database.designer.OpenHelper.class,
				com.fendedex.designer.service.CatalogServiceHelper.class }) {
			java.lang.reflect.Field field = type.getDeclaredField("obj_instance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Connects the device to a wifi network (Robolectric's default network is a slow mobile one). */
	@SuppressWarnings("deprecation")
	public static void wifi() {
		android.net.ConnectivityManager manager = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED));
	}

	/** Runs each service the app started, as Android would, until none is left. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
			} else {
				Robolectric.buildService(type, intent).create().startCommand(0, 1).destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the app work for the given time: the main looper, background tasks and services. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app work until the condition holds, at most the given time. */
	public static boolean settleUntil(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			settle(50);
			if (condition.call()) {
				return true;
			}
		}
		return false;
	}

	/** The texts of the shown TextViews below a view, one a line. */
	public static String texts(View view) {
		StringBuilder builder = new StringBuilder();
		collect(view, builder);
		return builder.toString();
	}

	private static void collect(View view, StringBuilder builder) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			builder.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int index = 0; index < group.getChildCount(); index++) {
				collect(group.getChildAt(index), builder);
			}
		}
	}
}
