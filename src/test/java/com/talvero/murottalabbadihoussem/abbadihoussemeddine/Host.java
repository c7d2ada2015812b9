package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;


import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for started services, which Robolectric only records: each started intent
 * goes to one running instance of its service (created on first use), through onStartCommand, so
 * IntentServices work on their own threads as on a device.
 */
final class Host {
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/** The intents forwarded to services, in order. */
	static final List<Intent> forwarded = new ArrayList<>();
	private static Application application;
	private static int startId;

	/**
	 * The application of this test; a new one also gets a new LocalBroadcastManager, as a new
	 * process would. A test calls this before it starts any component.
	 */
	static Application app() {
		Application current = RuntimeEnvironment.getApplication();
		// Robolectric gives each test a new application, so a change here marks a new test. The
		// services, forwarded intents and broadcast manager of the previous test are dropped.
		if (current != application) {
			services.clear();
			forwarded.clear();
			application = current;
			try {
				java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
				instance.setAccessible(true);
				// This clears the static singleton, so the next getInstance builds a manager on
				// the new application instead of returning the previous test's one.
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		return current;
	}

	/** The running instance of a service class, created if it is not running yet. */
	static <T extends Service> T service(Class<T> cls) {
		app();
		Service s = services.get(cls);
		if (s == null) {
			s = Robolectric.buildService(cls).create().get();
			services.put(cls, s);
		}
		return cls.cast(s);
	}

	static void forwardStartedServices() throws Exception {
		Intent intent;
		// The loop drains the queue, so services started while another intent is handled are
		// forwarded in the same call.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			forwarded.add(intent);
			// startId counts across all services and is never reset, so each start gets a distinct
			// id. Flags 0 mean a plain start, not a redelivery.
			service(cls).onStartCommand(intent, 0, ++startId);
		}
	}

	/** Runs the started services and the main looper until the condition holds (10 s at most). */
	static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			forwardStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
			// The pause gives IntentService worker threads time to run between polls.
			Thread.sleep(10);
		}
	}
}
