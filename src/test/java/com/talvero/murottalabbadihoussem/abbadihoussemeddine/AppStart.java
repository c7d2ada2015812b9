/*
 * Drives the app end to end under Robolectric, on a 360x640dp xhdpi screen with native graphics so
 * that views draw real pixels. start builds the splash and advances the main looper five seconds
 * so that its delayed start reaches the dashboard. It then clicks each dashboard grid cell in
 * turn, builds the activity that click started and waits until the track list has rows.
 * pickFirstTrack serves the tracks on port 8080 and clicks row 0. It then waits for a toast or a
 * non-progress alert, and for the sound service to leave Preparing. show idles the looper, draws a
 * view into a bitmap and writes it as a PNG.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command (mvn test -Dtest=AppStart): starts the launcher activity in
 * Robolectric, lets the splash pass, opens each player from the dashboard and picks its first
 * track, and for each screen prints its activity's name and writes a screenshot under
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		Host.app();
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		show(splash);
		// Runs the main looper's messages due within five seconds, so a splash delay up to that
		// length elapses.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Activity dashboard = open(shadowOf(splash).getNextStartedActivity());
		RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
		for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
			// Each click records one started intent, which is read back before the next click.
			grid.getChildAt(i).performClick();
			// Only the class of the started intent is used; the player is built without that
			// intent.
			Activity player = Robolectric.buildActivity(Class.forName(shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName()).asSubclass(Activity.class)).setup().get();
			ListView list = player.findViewById(R.id.track_list);
			// The list fills after the playlist manager answers, so the wait requires at least one
			// row before the screenshot.
			Host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
			show(player);
			pickFirstTrack(player, list);
		}
	}

	/**
	 * Taps the first track and waits for its info dialog or a toast. The tracks' urls are served
	 * on this machine with placeholder bytes, and Robolectric's media shadows stand in for the
	 * device's decoder.
	 */
	private static void pickFirstTrack(Activity player, ListView list) throws Exception {
		// Every media source reports a 60000 ms duration and no preparation delay, so playback can
		// leave Preparing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Cleared so that a toast from an earlier player is not taken for this one's.
		ShadowToast.reset();
		try (TestServer server = new TestServer(8080)) {
			shadowOf(list).performItemClick(0);
			// ProgressDialog extends AlertDialog, so it is excluded and only the track-info dialog
			// or a toast ends the wait.
			Host.await(() -> ShadowToast.getLatestToast() != null
				|| ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
			Host.await(() -> Host.service(SoundboardService.class).playbackState != AudioService.PlaybackState.Preparing);
		}
		// Prints the toast text if there is one, otherwise the dialog's message, with newlines
		// flattened to keep one line.
		System.out.println("Picked " + list.getAdapter().getItem(0) + ": "
			+ (ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast() : shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).toString().replace('\n', ' ')
			+ "; sound service " + Host.service(SoundboardService.class).playbackState);
		// The screenshot shows the latest dialog's window when there is one, otherwise the
		// player's.
		show(ShadowDialog.getLatestDialog() != null ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : player.getWindow().getDecorView(),
			player.getClass().getSimpleName() + "-track");
	}

	private static Activity open(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		show(activity);
		return activity;
	}

	private static void show(Activity activity) throws Exception {
		System.out.println("Screen: " + activity.getClass().getName());
		show(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
	}

	private static void show(View root, String name) throws Exception {
		// Idling first runs pending layout, so the view has a size when it is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		// createBitmap rejects a zero width or height, so the view must be laid out by now.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
