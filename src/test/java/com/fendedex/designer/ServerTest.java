package com.fendedex.designer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fendedex.designer.util.WebUtil;
import com.fendedex.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tests against the stand-in server: starts it on a free port, points the app at it
 * and connects the device to a wifi network.
 */
public abstract class ServerTest {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		Host.forgetDatabases();
		Host.wifi();
		server = new StubServer(new File("stubs/server/catalog.json"), 0).start();
		System.setProperty(WebUtil.SERVER_PROPERTY, server.getBaseUrl());
	}

	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@After
	public void stopServer() {
		// ends the activities, so their start-up work is not delivered into the next test
		for (ActivityController<?> controller : started) {
			controller.pause().stop().destroy();
		}
		System.clearProperty(WebUtil.SERVER_PROPERTY);
		server.stop();
	}

	/** Starts an activity with the intent the app built; it is ended after the test. */
	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		started.add(controller);
		T activity = controller.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Starts the app as the launcher does. */
	protected MainActivity start() {
		return launch(MainActivity.class, null);
	}
}
