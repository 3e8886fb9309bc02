/*
 * Tests MainActivity under Robolectric against one ServerEventi that is started for the whole
 * class. Each test builds a fresh activity through Avvio.crea. Tests that need the list wait for
 * it with conEventi, and after a click they use aspetta until the outcome reaches the main looper.
 * The WebView never really loads anything: tests read the loads recorded by its shadow and call
 * its clients' callbacks by hand.
 */
package it.pribevan.lugeventi;

import static it.pribevan.lugeventi.Avvio.aspetta;
import static it.pribevan.lugeventi.Avvio.conEventi;
import static it.pribevan.lugeventi.Avvio.crea;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import eventi.ServerEventi;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String EVENTO1 = ServerEventi.INDIRIZZO + "evento1.html";
	static final String EVENTO2 = ServerEventi.INDIRIZZO + "evento2.html";
	/**
	 * Shared by all tests and bound to port 8013; it is started once in avviaServer and stopped in
	 * fermaServer.
	 */
	static HttpServer server;

	@BeforeClass
	public static void avviaServer() throws Exception {
		server = ServerEventi.avvia();
	}

	@AfterClass
	public static void fermaServer() {
		server.stop(0);
	}

	static String titolo() {
		// Built from the current year, as the heading is expected to be; the stub server also
		// serves its event file under that year.
		return "Eventi " + Calendar.getInstance().get(Calendar.YEAR) + " dai LUG italiani";
	}

	@Test
	public void avvioMostraTitoloEBenvenuto() {
		MainActivity activity = crea().setup().get();
		assertEquals(titolo(), activity.textView.getText().toString());
		// The welcome page is passed with loadData, not as a URL, so the check reads the recorded
		// data.
		assertTrue(shadowOf(activity.webView).getLastLoadData().data.contains("Benvenuto"));
	}

	@Test
	public void senzaReteNessunDownload() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the activity act as offline: it shows the toast and loads no
		// welcome page.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity activity = crea().setup().get();
		assertEquals("Connessione non disponibile", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity.webView).getLastLoadData());
	}

	@Test
	public void listaEventiDalFile() throws Exception {
		MainActivity activity = conEventi(crea());
		assertEquals(3, activity.listView.getCount());
		assertEquals("16/03/2013 LUG Pisa Incontro mensile", activity.listView.getItemAtPosition(2));
		// The URLs follow the rows by position, and row 1 points at mancante.html, which
		// clickApreEventoOErrore expects to fail.
		assertEquals(Arrays.asList(EVENTO1, ServerEventi.INDIRIZZO + "mancante.html", EVENTO2), activity.lista_url);
	}

	@Test
	public void clickApreEventoOErrore() throws Exception {
		MainActivity activity = conEventi(crea());
		ShadowWebView webView = shadowOf(activity.webView);
		// Position 1 is the mancante.html row: the failed request shows the error toast and loads
		// nothing, so the last loaded URL stays null.
		activity.listView.performItemClick(null, 1, 1);
		aspetta(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Errore durante la richiesta della pagina web", ShadowToast.getTextOfLatestToast());
		assertNull(webView.getLastLoadedUrl());

		activity.listView.performItemClick(null, 0, 0);
		aspetta(() -> webView.getLastLoadedUrl() != null);
		assertEquals(EVENTO1, webView.getLastLoadedUrl());
		// Progress is driven by hand: below 100 the title reads Loading..., and at 100 it becomes
		// the page's URL.
		webView.getWebChromeClient().onProgressChanged(activity.webView, 50);
		assertEquals("Loading...", activity.getTitle());
		webView.getWebChromeClient().onProgressChanged(activity.webView, 100);
		assertEquals(EVENTO1, activity.getTitle());
	}

	@Test
	public void filtroApreEventoDellaRiga() throws Exception {
		MainActivity activity = conEventi(crea());
		activity.listView.setFilterText("Pisa");
		aspetta(() -> activity.listView.getCount() == 1);
		// After filtering on Pisa the only visible row is position 0, but it is the third event.
		// So the click must load EVENTO2, not lista_url.get(0), which is EVENTO1.
		activity.listView.performItemClick(null, 0, 0);
		aspetta(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
		assertEquals(EVENTO2, shadowOf(activity.webView).getLastLoadedUrl());
		assertEquals(EVENTO2, activity.titolo);
	}

	@Test
	public void linkNellaStessaWebViewEErrore() {
		MainActivity activity = crea().setup().get();
		ShadowWebView webView = shadowOf(activity.webView);
		// Returning true after loading the link itself keeps navigation inside this WebView.
		assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(activity.webView, EVENTO1));
		assertEquals(EVENTO1, webView.getLastLoadedUrl());
		webView.getWebViewClient().onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "host irraggiungibile", EVENTO1);
		assertEquals("Errore: host irraggiungibile", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotazioneTieneWebViewELista() throws Exception {
		ActivityController<MainActivity> controller = crea();
		MainActivity activity = conEventi(controller);
		WebView webView = activity.webView;
		Configuration orizzontale = new Configuration(activity.getResources().getConfiguration());
		orizzontale.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The same instance afterwards means the activity takes the change without being
		// recreated. The checks then require the old WebView to be back in the placeholder, the
		// heading to be set again, and the list to keep its three rows and their URLs.
		controller.configurationChange(orizzontale);
		assertSame(activity, controller.get());
		assertSame(webView, ((FrameLayout) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0));
		assertEquals(titolo(), ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		assertSame(activity.listView, activity.findViewById(R.id.listView1));
		assertEquals(3, activity.listView.getCount());
		activity.listView.performItemClick(null, 2, 2);
		aspetta(() -> shadowOf(webView).getLastLoadedUrl() != null);
		assertEquals(EVENTO2, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void storiaNelloStatoSalvato() {
		ActivityController<MainActivity> controller = crea().setup();
		shadowOf(controller.get().webView).pushEntryToHistory(EVENTO1);
		Bundle stato = new Bundle();
		// The saved bundle must carry the WebView history, since the new instance built from it
		// reports EVENTO1 as its current entry.
		controller.saveInstanceState(stato);
		MainActivity nuova = crea().setup(stato).get();
		assertEquals(EVENTO1, nuova.webView.copyBackForwardList().getCurrentItem().getUrl());
	}

	@Test
	public void menuOpzioni() {
		MainActivity activity = crea().setup().get();
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}
}
