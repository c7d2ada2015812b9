package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command (mvn test -Dtest=AppStart): starts the launcher activity in
 * Robolectric, lets the splash pass, opens each player from the dashboard, and for each screen
 * prints its activity's name and writes a screenshot under target/screens.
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Activity dashboard = open(shadowOf(splash).getNextStartedActivity());
		RecyclerView grid = dashboard.findViewById(R.id.dashboard_grid);
		for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
			grid.getChildAt(i).performClick();
			Activity player = Robolectric.buildActivity(Class.forName(shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName()).asSubclass(Activity.class)).setup().get();
			ListView list = player.findViewById(R.id.track_list);
			Host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
			show(player);
		}
	}

	private static Activity open(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		show(activity);
		return activity;
	}

	private static void show(Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getName() + " -> " + file);
	}
}
