// Stand-in for the shop's catalogue server (http://catalog.example/shop/, http://ua.catalog.example/shop/),
// which can't be had. The MIDlet reaches it as its HTTP proxy (http.proxyHost, http.proxyPort). From the one
// data file stubs/catalog.txt it serves toplist, <type>/categorylist and <type>/itemslist/?cid=&offset=&llimit=,
// and the preview files of stubs/preview/. An item tag with cid="N" belongs to category N, any other to the
// top section before it. main starts it on http.proxyPort, then MicroEmulator with the arguments given.
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CatalogServer {
	private static final Path DATA = Paths.get("stubs");

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("http.proxyPort").intValue());
		org.microemu.app.Main.main(args);
	}

	public static HttpServer start(int port) throws IOException {
		List<String> tags = new ArrayList<String>();
		for (String line : Files.readAllLines(DATA.resolve("catalog.txt"), StandardCharsets.UTF_8))
			if (line.startsWith("<"))
				tags.add(line);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> reply(exchange, tags));
		server.start();
		return server;
	}

	private static void reply(HttpExchange exchange, List<String> tags) throws IOException {
		URI uri = exchange.getRequestURI();
		String[] path = uri.getPath().replaceFirst("^/shop/", "").split("/");
		byte[] body = null;
		if (path[0].equals("toplist")) {
			StringBuilder out = new StringBuilder();
			int sections = 0;
			for (String tag : tags) {
				if (tag.startsWith("<list ") && ++sections > 4)
					break;
				if (attribute(tag, "cid") == null)
					out.append(tag).append('\n');
			}
			body = out.toString().getBytes(StandardCharsets.UTF_8);
		} else if (path[0].equals("preview") && path.length == 2 && Files.isRegularFile(DATA.resolve("preview").resolve(path[1]))) {
			body = Files.readAllBytes(DATA.resolve("preview").resolve(path[1]));
		} else if (path.length == 2 && path[1].equals("categorylist")) {
			List<String> found = new ArrayList<String>();
			for (String tag : tags)
				if (tag.startsWith("<category ") && path[0].equals(attribute(tag, "type")))
					found.add(tag);
			body = list(path[0], found);
		} else if (path.length == 2 && path[1].equals("itemslist") && uri.getQuery() != null) {
			String query = "&" + uri.getQuery();
			List<String> found = new ArrayList<String>();
			for (String tag : tags)
				if (attribute(query, "cid").equals(attribute(tag, "cid")))
					found.add(tag);
			int offset = Math.min(found.size(), Integer.parseInt(attribute(query, "offset")));
			int limit = Integer.parseInt(attribute(query, "llimit"));
			body = list(path[0], found.subList(offset, Math.min(found.size(), offset + limit)));
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	// a list of the type's tags as MenuSection.load reads it
	private static byte[] list(String type, List<String> tags) {
		StringBuilder out = new StringBuilder("<list section=\"" + type + "\" num=\"" + tags.size() + "\">\n");
		for (String tag : tags)
			out.append(tag).append('\n');
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	// the value of name="value" in a tag, or of name=value in a query
	private static String attribute(String text, String name) {
		Matcher m = Pattern.compile("[ &]" + name + "=\"?([^\"&]*)").matcher(text);
		return m.find() ? m.group(1) : null;
	}
}
