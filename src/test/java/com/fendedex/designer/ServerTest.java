package com.fendedex.designer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fendedex.designer.util.WebUtil;
import com.fendedex.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;

import java.io.File;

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

	@After
	public void stopServer() {
		System.clearProperty(WebUtil.SERVER_PROPERTY);
		server.stop();
	}

	/** Starts the app as the launcher does. */
	protected static MainActivity start() {
		MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
