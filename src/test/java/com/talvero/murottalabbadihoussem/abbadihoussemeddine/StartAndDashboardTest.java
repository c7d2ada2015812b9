/*
 * Drives the app's activities under Robolectric on a fixed 720x1280 px screen. The main looper's
 * clock is advanced by hand so that delayed launches can be checked before and after they fall
 * due. Each test builds its own activity. Started intents are read from the shadow's queue, and
 * each read removes one, so a null means nothing more was started.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The splash, the dashboard and the custom views, from the launcher as the app starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAndDashboardTest {
	/**
	 * Runs every main-looper task that falls due within the given seconds of simulated time; calls
	 * add up, so idle(1) then idle(4) reaches the five-second mark.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void splashShowsItsImageThenOpensTheDashboard() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Runs the posted tasks so the loading circle has been placed before its position is read.
		shadowOf(Looper.getMainLooper()).idle();
		BitmapDrawable image = (BitmapDrawable) ((android.widget.ImageView) splash.findViewById(R.id.splash_view)).getDrawable();
		assertEquals(480, image.getBitmap().getWidth());
		assertEquals(View.GONE, splash.findViewById(R.id.splash_icon_holder).getVisibility());
		// 480x800 fitted into 720x1280 px: scale 1.5, 40 px above; target 230,520 and size 80
		View circle = splash.findViewById(R.id.splash_loading_circle);
		// Traced: x = 230 × 1.5 = 345, y = 520 × 1.5 + 40 = 820 and width = 80 × 1.5 = 120; the
		// 1.5 is 720 / 480 and the 40 is half of 1280 − 800 × 1.5.
		assertEquals(345f, circle.getX(), 0);
		assertEquals(820f, circle.getY(), 0);
		assertEquals(120, circle.getLayoutParams().width);

		// Nothing is launched one second in, but the dashboard is by five seconds, so the delay
		// lies between the two.
		idle(1);
		assertNull(shadowOf(splash).getNextStartedActivity());
		idle(4);
		assertEquals(Dashboard_000.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aStoppedSplashStartsTheDashboardAndStays() {
		ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// Stopping before the delay runs out does not cancel the launch.
		controller.pause().stop();
		idle(5);
		assertEquals(Dashboard_000.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		// Unlike the visible case, a stopped splash is not finished after it launches.
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void scheduleLaunchReplacesThePendingLaunch() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// A zero delay takes the place of the launch scheduled during setup, so exactly one
		// dashboard start is seen now and none after the old five-second mark.
		SplashScreenActivity.scheduleLaunch(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Dashboard_000.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		idle(5);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void dashboardOpensEachPlayer() {
		Activity dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
		assertEquals(2, grid.getChildCount());
		// In portrait the two requested columns are kept.
		assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
		assertEquals("Recitations B", ((TextView) grid.getChildAt(1).findViewById(R.id.dashboard_label)).getText().toString());
		Class<?>[] players = {Audioplayer_1607693395_a588281628.class, Audioplayer_1607694367_7ca8e51d98.class};
		for (int i = 0; i < 2; i++) {
			// Each click queues a start that the next line takes off the queue, so item i is
			// matched only with its own player.
			grid.getChildAt(i).performClick();
			assertEquals(players[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	@Config(qualifiers = "w1080dp-h720dp-land-mdpi")
	public void inLandscapeTheColumnsFitTheWidth() {
		Activity dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// With 2, 3 or 4 columns the widths are 532, about 355 and 266, and 355 is the nearest to
		// 360.
		RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
		// Target column width 720 / 2 = 360; about 1064 / 3 is closest
		assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
		// Attached again, the columns are fitted from the requested 2 again
		ViewGroup parent = (ViewGroup) grid.getParent();
		parent.removeView(grid);
		parent.addView(grid);
		// Lets the re-attached grid lay out again before the span count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}

	@Test
	public void tintFollowsThePressedState() {
		Activity dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		ViewGroup item = (ViewGroup) LayoutInflater.from(dashboard).inflate(R.layout.dashboard_item, null);
		TintableImageView icon = item.findViewById(R.id.dashboard_icon);
		int normal = dashboard.getColor(R.color.icon_normal);
		int pressed = dashboard.getColor(R.color.icon_pressed);
		assertEquals(new PorterDuffColorFilter(normal, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
		// Pressing the row, not the icon, switches the filter to the pressed colour, so the icon
		// follows the row's state.
		item.setPressed(true);
		assertEquals(new PorterDuffColorFilter(pressed, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
		// A null tint removes the filter entirely instead of leaving the last colour.
		icon.setTint(null, PorterDuff.Mode.SRC_IN);
		assertNull(icon.getColorFilter());
	}

	@Test
	public void checkboxPreferenceTitleWraps() {
		Activity activity = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		// A bare row holding only a single-line title with the framework's title id is enough to
		// bind; binding must turn single-line mode off.
		LinearLayout row = new LinearLayout(activity);
		TextView title = new TextView(activity);
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		row.addView(title);
		new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		assertFalse(title.isSingleLine());
	}

	@Test
	public void theReceiverIsDeclared() throws Exception {
		// Passes as long as the receiver is found in the manifest; a missing declaration makes
		// getReceiverInfo throw NameNotFoundException and fails the test.
		Host.app().getPackageManager().getReceiverInfo(new ComponentName(Host.app(), SoundboardIntentReceiver.class), 0);
	}
}
