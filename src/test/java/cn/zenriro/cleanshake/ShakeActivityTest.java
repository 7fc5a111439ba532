/*
 * Robolectric tests of the launch screen: each test gets a freshly set-up ShakeActivity, then
 * checks that MyService was started, that unticking writes false under each key, that the button
 * starts ReadActivity, and that ReadActivity shows usage text and finishes on back.
 */
package cn.zenriro.cleanshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShakeActivityTest {

	/**
	 * JUnit makes a new test instance per method, so each test sees a new activity and only its
	 * own started intents.
	 */
	private final ShakeActivity activity = Robolectric.buildActivity(ShakeActivity.class).setup().get();

	@Test
	public void launchStartsMyService() {
		assertEquals(MyService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void untickingStoresFalseUnderItsKey() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		CheckBox clearCache = (CheckBox) activity.findViewById(R.id.cb_clear_cache);
		CheckBox killBgProcess = (CheckBox) activity.findViewById(R.id.cb_kill_bgprocess);
		// Both start ticked because nothing is stored yet and the default is true.
		assertTrue(clearCache.isChecked() && killBgProcess.isChecked());

		killBgProcess.performClick();
		// Read with default true, so false proves the click stored a value.
		assertFalse(sp.getBoolean(MyService.KEY_KILL_BGPROCESS, true));
		clearCache.performClick();
		assertFalse(sp.getBoolean(MyService.KEY_CLEAR_CACHE, true));
	}

	@Test
	public void btnOpensReadActivity() {
		activity.findViewById(R.id.btn).performClick();
		assertEquals(ReadActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void readActivityShowsUsageTextAndGoesBack() {
		ReadActivity read = Robolectric.buildActivity(ReadActivity.class).setup().get();
		String text = ((TextView) read.findViewById(R.id.read_tv)).getText().toString();
		assertTrue(text, text.contains("摇一摇手机"));

		read.findViewById(R.id.btn_back).performClick();
		assertTrue(read.isFinishing());
	}
}
