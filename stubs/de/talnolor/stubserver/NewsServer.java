/*
 * Stand-in for the news servers of the app: the channel list at RSS_CHANNEL_LIST_URL (XML, one <newschannel>
 * element per channel with id, fixed and link, as NewsFeedController reads it) and the RSS 2.0 feed of each
 * channel (as RssChannel reads it). Those servers can't be had, so this small one serves them from its own
 * news file (news.txt beside this file), on the port of JourneyPlannerServer: GET /news/channels and
 * /news/rss?channel=<id>.
 */
package de.talnolor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewsServer {

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);

	static class Channel {
		String id, title, description;
		boolean fixed;
		List<String[]> items = new ArrayList<String[]>(); // published, title, text
	}

	private final List<Channel> channels = new ArrayList<Channel>();

	/** Reads its own news: news.txt on the classpath or in stubs/. */
	public NewsServer() throws IOException {
		InputStream in = NewsServer.class.getResourceAsStream("news.txt");
		if (in == null) {
			in = new FileInputStream(new File("stubs/de/talnolor/stubserver/news.txt"));
		}
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String row;
		while ((row = r.readLine()) != null) {
			row = row.trim();
			if (row.startsWith("channel ")) {
				String[] f = row.substring(8).split("\\|");
				Channel c = new Channel();
				c.id = f[0];
				c.fixed = f[1].equals("1");
				c.title = f[2];
				c.description = f[3];
				channels.add(c);
			} else if (row.startsWith("item ")) {
				String[] f = row.substring(5).split("\\|");
				channel(f[0]).items.add(new String[] { f[1], f[2], f[3] });
			}
		}
		r.close();
	}

	public void addTo(HttpServer httpServer) {
		httpServer.createContext("/news/", this::handle);
	}

	private Channel channel(String id) {
		for (Channel c : channels) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		String query = ex.getRequestURI().getRawQuery();
		if (query == null) {
			// the app posts the query as the body unless it asks for a GET
			query = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		}
		String xml = null;
		if (path.equals("/news/channels")) {
			xml = channelList(host);
		} else if (path.equals("/news/rss")) {
			Channel c = channel(param(query, "channel"));
			xml = c != null ? feed(c, host) : null;
		}
		JourneyPlannerServer.send(ex, "text/xml; charset=utf-8", xml != null ? xml.getBytes(StandardCharsets.UTF_8) : null);
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	String channelList(String host) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<newschannels>\n");
		for (Channel c : channels) {
			sb.append("<newschannel id=\"").append(esc(c.id)).append("\" fixed=\"").append(c.fixed)
					.append("\" link=\"").append(esc(host + "/news/rss?channel=" + c.id)).append("\"/>\n");
		}
		return sb.append("</newschannels>\n").toString();
	}

	String feed(Channel c, String host) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
		sb.append("<title>").append(esc(c.title)).append("</title>\n");
		sb.append("<link>").append(esc(host + "/news/rss?channel=" + c.id)).append("</link>\n");
		sb.append("<description>").append(esc(c.description)).append("</description>\n");
		for (int i = 0; i < c.items.size(); i++) {
			String[] item = c.items.get(i);
			sb.append("<item>\n<title>").append(esc(item[1])).append("</title>\n");
			sb.append("<description>").append(esc(item[2])).append("</description>\n");
			sb.append("<guid>").append(esc(c.id + "-" + (i + 1))).append("</guid>\n");
			sb.append("<pubDate>").append(LocalDateTime.parse(item[0], STAMP).atOffset(ZoneOffset.UTC).format(RFC822)).append("</pubDate>\n");
			sb.append("</item>\n");
		}
		return sb.append("</channel>\n</rss>\n").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
