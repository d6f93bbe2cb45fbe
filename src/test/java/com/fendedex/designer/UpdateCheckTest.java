package com.fendedex.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.fendedex.designer.fragment.UpdateInfoDialog;
import com.fendedex.designer.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends ServerTest {

	private static UpdateInfoDialog updateDialog(MainActivity activity) {
		return (UpdateInfoDialog) activity.getSupportFragmentManager().findFragmentByTag("updateInfo");
	}

	private static void answer(MainActivity activity, int button) {
		((AlertDialog) updateDialog(activity).getDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newerVersionAsksAndTheAnswersHoldItBackOrOpenTheMarket() throws Exception {
		server.setVersionCode(22);
		server.setHighTraffic(true);
		// four starts side by side share Init's wait; each gets its own answer
		final MainActivity yes = start(), no = start(), later = start(), noMarket = start();
		assertTrue(Host.settleUntil(20000, () -> updateDialog(yes) != null && updateDialog(no) != null && updateDialog(later) != null
				&& updateDialog(noMarket) != null));
		assertTrue(PreferencesUtil.isHighTaffic(yes));
		assertTrue(Host.texts(updateDialog(yes).getDialog().getWindow().getDecorView()).contains("Neue Vorlagen für Kissen"));

		answer(yes, DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(yes).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString().startsWith("market://details?id=com.fendedex.designer"));
		// on a device without a market app "Ja" only closes the dialog
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		answer(noMarket, DialogInterface.BUTTON_POSITIVE);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		assertNull(updateDialog(noMarket));

		answer(no, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(22, PreferencesUtil.getBlockUpdateVersion(no));
		long now = System.currentTimeMillis();
		answer(later, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(now + 12 * 3600000L, PreferencesUtil.getBlockUpdateTime(later), 5000);

		// an even newer version is not held back by "Nein", but by "Später" for 12 h
		server.setVersionCode(23);
		final MainActivity next = start();
		// the update check has ended once Init has started the sync and no loader runs
		assertTrue(Host.settleUntil(15000, () -> next.str_productSyncId != null && !next.getSupportLoaderManager().hasRunningLoaders()));
		Host.settle(500);
		assertNull(updateDialog(next));
	}
}
