/*
 * Starts the app under Robolectric against the local ServerEventi and prints the heading, the
 * title and the list rows once the adapter is set. The static helpers are shared with
 * MainActivityTest: crea builds the activity, conEventi runs its lifecycle and waits for the list,
 * and aspetta drives the main looper.
 */
package it.pribevan.lugeventi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import eventi.ServerEventi;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Avvio dell'app con Robolectric come host, con l'host degli eventi sostituito da stubs/. */
@RunWith(RobolectricTestRunner.class)
public class Avvio {
	@Test
	public void avvia() throws Exception {
		HttpServer server = ServerEventi.avvia();
		MainActivity activity = conEventi(crea());
		System.out.println(activity.textView.getText());
		System.out.println(activity.getTitle());
		for (int i = 0; i < activity.listView.getCount(); i++) {
			System.out.println(activity.listView.getItemAtPosition(i));
		}
		server.stop(0);
	}

	static ActivityController<MainActivity> crea() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		// Set before setup() runs onCreate and the rest of the lifecycle, so those methods already
		// see the local address.
		controller.get().indirizzo_eventi = ServerEventi.INDIRIZZO;
		return controller;
	}

	/** Crea l'activity e aspetta che la lista degli eventi sia scaricata. */
	static MainActivity conEventi(ActivityController<MainActivity> controller) throws InterruptedException {
		MainActivity activity = controller.setup().get();
		aspetta(() -> activity.listView.getAdapter() != null);
		return activity;
	}

	/** Fa girare il looper principale finché la condizione è vera, al più per 10 secondi. */
	static void aspetta(BooleanSupplier condizione) throws InterruptedException {
		// The condition is checked before each pass, so one that is already true returns at once;
		// after 200 passes of 50 ms the loop just ends without failing, and the caller's own
		// assertion reports the timeout.
		for (int i = 0; i < 200 && !condizione.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
