/*
 * Stand-in for the server of the app's online configuration (BASE_CONFIG_URL), which the app asks at its start when
 * 12 hours have passed since its last download or its version changed (TalnolorApp, ConfigDownloader) and whose
 * properties OnlineConfig stores: QUERY, QUERYP2W, DEEPLINKMOBIL and WALLET, optionally ESUITE and ESUITEPUSH. That
 * server can't be had; this one serves its own configuration file (online_config.txt beside this file, or the file
 * that the system property stubserver.onlineconfig names) at GET /config, with {host} in it replaced by the host and
 * port that the app asked, on the port of JourneyPlannerServer.
 */
package de.talnolor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ConfigServer {

	private final String config;

	/** Reads its own configuration: system property stubserver.onlineconfig, else online_config.txt on the classpath or in stubs/. */
	public ConfigServer() throws IOException {
		String name = System.getProperty("stubserver.onlineconfig");
		InputStream in = name != null ? new FileInputStream(name) : ConfigServer.class.getResourceAsStream("online_config.txt");
		if (in == null) {
			in = new FileInputStream(new File("stubs/de/talnolor/stubserver/online_config.txt"));
		}
		try (InputStream file = in) {
			config = new String(file.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public void addTo(HttpServer httpServer) {
		httpServer.createContext("/config", this::handle);
	}

	private void handle(HttpExchange ex) throws IOException {
		boolean found = ex.getRequestURI().getPath().equals("/config");
		byte[] out = config.replace("{host}", ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
		JourneyPlannerServer.send(ex, "text/plain; charset=utf-8", found ? out : null);
	}
}
