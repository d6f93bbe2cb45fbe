package com.fendedex.designer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fendedex.designer.util.WebUtil;
import com.fendedex.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the stand-in server and the app in Robolectric as Android would, lets its start-up
 * work run, prints the texts on the screen and saves a picture of it as target/start.png.
 * Not part of the test suite; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// the stand-in server in stubs/ answers in place of the outside servers
		StubServer server = new StubServer(new File("stubs/server/catalog.json"), 0).start();
		System.setProperty(WebUtil.SERVER_PROPERTY, server.getBaseUrl());
		Host.wifi();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Init waits six seconds before the catalogue sync and the update check start
		Host.settle(Long.getLong("start.seconds", 10) * 1000);

		View screen = activity.getWindow().getDecorView();
		System.out.println("---- screen ----");
		System.out.print(Host.texts(screen));
		System.out.println("----------------");

		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + file.getAbsolutePath());
		System.clearProperty(WebUtil.SERVER_PROPERTY);
		server.stop();
	}
}
