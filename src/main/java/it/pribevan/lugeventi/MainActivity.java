package it.pribevan.lugeventi;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MainActivity extends Activity {
	ListView listView;
	TextView textView;
	ArrayAdapter<String> arrayAdapter;
	ArrayList<String> lista_eventi = new ArrayList<String>();
	ArrayList<String> lista_url = new ArrayList<String>();
	protected FrameLayout webViewPlaceholder;
	WebView webView;
	String st_anno,file_eventi_str = "", titolo;
	String indirizzo_eventi = "https://raw.github.com/example-user/LugMap/lugmap.it/forge/events/";
	final Activity activity_main = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the call throws.
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_main);
		// pagina html di inizio
		String summary = "<html><body><h2>Benvenuto, pagina degli eventi dei LUG (Linux User Group).</h2> <hr> Fai click sull'evento per visualizzare in questa finestra la pagina web relativa. <hr></body></html>";

		// determina l'anno di conseguenza per il titolo degli eventi
		Calendar c = Calendar.getInstance();
		int anno = c.get(Calendar.YEAR);
		st_anno = Integer.toString(anno);
		// Prepariamo l'area che contiene il WebView
		initUI();
        // Ora carichiamo dei contenuti.
		
		// Creates a new ArrayAdapter
		arrayAdapter = new ArrayAdapter<String>(this, 
				// Layout
				R.layout.riga_view,
				// View all'interno del Layout
				R.id.riga_evento1,
				// Lista con dati
				lista_eventi);
		
		// Without a network nothing is downloaded and the welcome page is not loaded.
		if(isNetworkAvailable() == false) {
			Toast toast = Toast.makeText(getApplicationContext(),"Connessione non disponibile", Toast.LENGTH_LONG);
			toast.show();
		} else {
			//carica il file eventi dell'anno del titolo
			new Connetti_file().execute(indirizzo_eventi+st_anno+".txt","file_eventi");		
			String mimeType = "text/html";
			String encoding = "UTF-8";
			webView.loadData(summary, mimeType, encoding);
		}
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// controlla la connessione
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// se connesso, ritorna true
		return networkInfo != null && networkInfo.isConnected();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	protected void initUI() {
	    this.webViewPlaceholder = this.findViewById(R.id.webViewPlaceholder);
		textView = findViewById(R.id.textView1);
		listView = findViewById(R.id.listView1);
		//filtra i risultati
		listView.setTextFilterEnabled(true);
		// rende la lista cliccabile, se uno dei risultati è cliccato, apre la pagina web
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id){
				// position conta le righe filtrate: l'URL si cerca dal testo della riga
				int indice = lista_eventi.indexOf(parent.getItemAtPosition(position));
				// The clicked URL is also kept as the window title shown once loading reaches
				// 100%.
				new Connetti_file().execute(lista_url.get(indice),"");
				titolo=lista_url.get(indice);
			}
		});
		textView.setText("Eventi "+st_anno+" dai LUG italiani");
	    // The same WebView is kept across configuration changes, so its page and history survive
	    // rotation.
	    if (this.webView == null) {
	        this.webView = new WebView(this);
	        this.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

	        WebSettings webSettings = this.webView.getSettings();
	        //abilitiamo il supporto al javascript.
	        webSettings.setJavaScriptEnabled(true);
	        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	        webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setLoadsImagesAutomatically(true);
	        // le pagine vengono sempre caricate senza usare la cache
	        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	        
	        this.webView.setWebViewClient(new WebViewClient() {
	            // Returning true after loadUrl keeps every link inside this WebView instead of an
	            // external browser.
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                Log.i("EventiLug", "link interno alla pagina attivato");
	                // Mantenimento di tutti i link nell'applicazione
	                // senza richiedere l'uso di un browser esterno.
	                view.loadUrl(url);
	                return true;
	            }

	            @Override
	            public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
	                Toast.makeText(activity_main, "Errore: " + description, Toast.LENGTH_LONG).show();
	                view.stopLoading();
	            }
	        });
	        this.webView.setWebChromeClient(new WebChromeClient() {
	            @Override
	            public void onProgressChanged(final WebView view, final int progress) {
	                activity_main.setTitle("Loading...");
	                // Window progress runs from 0 to 10000, so the WebView's 0–100 is scaled: 45
	                // becomes 4500.
	                activity_main.setProgress(progress * 100);
	                if (progress == 100) {
	                    activity_main.setTitle(titolo);
	                }
	            }
	             
	        });
	    }
	    this.webViewPlaceholder.addView(this.webView);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
	    // The WebView has to leave the old placeholder first, because addView rejects a child that
	    // already has a parent.
	    if (this.webView != null) {
	        this.webViewPlaceholder.removeView(this.webView);
	    }
	    super.onConfigurationChanged(newConfig);
	    // Ri-costruiamo i contenuti della nostra UserInterface
	    // ricaricando il layout e riaggiungendo il WebView.
	    setContentView(R.layout.activity_main);
	    this.initUI();
	    listView.setAdapter(arrayAdapter);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The WebView's history is stored in the bundle and given back in onRestoreInstanceState.
	    this.webView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    this.webView.restoreState(savedInstanceState);
	}
	
	
	public class Connetti_file extends AsyncTask <String,Void,String> {
		@Override
		protected String doInBackground(String... url) {
			String body_html="";
			// The second argument picks the mode: "file_eventi" downloads the events file, while a
			// click passes "" so the URL comes back unchanged and onPostExecute loads it.
			if(url[1] == "file_eventi") {
				//se scarica il file eventi
				//preparare la comunicazione http get
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url[0]);
				try{
					//comunicazione http get
					HttpResponse response = httpClient.execute(httpGet);
					//viene preso il messaggio di risposta e messo nella variabile
					body_html = EntityUtils.toString(response.getEntity());
				}
				catch(Exception e){}
				finally {
					httpClient.getConnectionManager().shutdown();
				}
			}else {
				body_html = url[0];
			}
			return body_html;
		}
		/**
		 * Once events are listed, every later result is treated as a page URL to show.
		 */
		@Override
		protected void onPostExecute(String result) {
			//se la lista eventi è vuota, si considera che sia il file caricato con la lista degli eventi
			if(lista_eventi.isEmpty()) {
				//scrive i dati nella lista
				file_eventi_str = result;
				
				if (file_eventi_str.length() != 0) {
					String st_evento;
					int i=0,t,start=0;
					boolean fine=false;
					while(fine==false && file_eventi_str.length() > 0) {
						i = file_eventi_str.indexOf("http", 0);
						if(i == -1) {
							fine=true;
						} else {
							st_evento = file_eventi_str.substring(start, i-1).replace("|", " ");
							lista_eventi.add(st_evento);
							t = file_eventi_str.indexOf("\n", 0);
							if(t != -1) {
								lista_url.add(file_eventi_str.substring(i, t-1));
								file_eventi_str = file_eventi_str.substring(t+1);
								start=0;
							} else fine=true;
						}
					}
				}
				// The adapter is attached only after parsing, so the list appears already filled.
				listView.setAdapter(arrayAdapter);

			} else {
				boolean errore = false;
				//carica la pagina da visualizzare
				URL url_calendario_pagina;
				try {
					url_calendario_pagina = new URL(result);
					HttpURLConnection urlConnection = (HttpURLConnection) url_calendario_pagina.openConnection();
					// Only HTTP 200 counts as success. An exception here leaves errore false, so
					// the page is still handed to the WebView.
					if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						errore = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(errore == false) {
					webView.loadUrl(result);
				} else {
					Toast.makeText(activity_main, "Errore durante la richiesta della pagina web", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
}
