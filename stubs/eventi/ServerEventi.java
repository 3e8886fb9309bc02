/*
 * Stand-in dell'host degli eventi, che da qui non si raggiunge: serve su 127.0.0.1 i file
 * di questa cartella (eventi.txt come file eventi <anno>.txt dell'anno in corso, e le pagine
 * degli eventi), 404 per un file che non c'è.
 */
package eventi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Year;

public class ServerEventi {
	public static final String INDIRIZZO = "http://127.0.0.1:8013/";

	public static HttpServer avvia() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8013), 0);
		server.createContext("/", scambio -> {
			String percorso = scambio.getRequestURI().getPath();
			Path file = Paths.get("stubs/eventi", percorso.equals("/" + Year.now() + ".txt") ? "eventi.txt" : percorso);
			if (Files.isRegularFile(file)) {
				byte[] dati = Files.readAllBytes(file);
				scambio.sendResponseHeaders(HttpURLConnection.HTTP_OK, dati.length);
				scambio.getResponseBody().write(dati);
			} else {
				scambio.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			}
			scambio.close();
		});
		server.start();
		return server;
	}
}
