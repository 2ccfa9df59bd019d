/*
 * Stand-in for the store's web pages and the post-form file that FetchDataService crawls. A small
 * HTTP server on loopback that builds every answer from a catalogue file, read again for each
 * request, one app a line: package|name|developer|price|description (an empty package gives a
 * card that is no app, its cover without the preview overlay)
 *
 *   GET  /gp_post_form.txt         one div.form a result page, its div.element key/val pairs
 *                                  (start, num) saying which apps the page holds
 *   GET  /store/search             the first result page
 *   POST /store/search             the page that the posted start and num name
 *   POST /store/apps/details?id=P  app P's page, its description in div[jsname=C4s9Ed]
 *   anything else, or an unknown package: 404
 *
 * Run: java stubs/store/StoreServer.java PORT CATALOG
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreServer {

    /** Apps on one result page. */
    static final int PAGE_SIZE = 10;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    public static HttpServer start(int port, Path catalog) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, catalog));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path catalog) throws IOException {
        List<String[]> apps = new ArrayList<>();
        for (String line : Files.readAllLines(catalog, StandardCharsets.UTF_8)) {
            if (!line.isBlank()) apps.add(line.split("\\|", 5));
        }
        String path = exchange.getRequestURI().getPath();
        String page = null;
        if (path.equals("/gp_post_form.txt")) {
            StringBuilder forms = new StringBuilder();
            for (int start = 0; start < apps.size(); start += PAGE_SIZE) {
                forms.append("<div class=\"form\"><div class=\"element\" key=\"start\" val=\"").append(start)
                        .append("\"></div><div class=\"element\" key=\"num\" val=\"").append(PAGE_SIZE)
                        .append("\"></div></div>\n");
            }
            page = forms.toString();
        } else if (path.equals("/store/search")) {
            Map<String, String> form = new HashMap<>();
            if (exchange.getRequestMethod().equals("POST")) {
                try (InputStream in = exchange.getRequestBody()) {
                    form = decode(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            int start = Math.min(Integer.parseInt(form.getOrDefault("start", "0")), apps.size());
            int end = Math.min(start + Integer.parseInt(form.getOrDefault("num", "" + PAGE_SIZE)), apps.size());
            StringBuilder cards = new StringBuilder("<html><body><div class=\"results\">\n");
            for (String[] app : apps.subList(start, end)) {
                cards.append("<div class=\"card\"><div class=\"cover\">")
                        .append("<img class=\"cover-image\" data-cover-small=\"//")
                        .append(exchange.getRequestHeaders().getFirst("Host")).append("/icon/").append(escape(app[0]))
                        .append("\">").append(app[0].isEmpty() ? "" : "<a class=\"preview-overlay-container\" data-docid=\""
                                + escape(app[0]) + "\"></a>").append("</div><div class=\"details\">")
                        .append("<a class=\"title\" title=\"").append(escape(app[1])).append("\">").append(escape(app[1]))
                        .append("</a><a class=\"subtitle\" title=\"").append(escape(app[2])).append("\">").append(escape(app[2]))
                        .append("</a><span class=\"display-price\">").append(escape(app[3])).append("</span></div></div>\n");
            }
            page = cards.append("</div></body></html>").toString();
        } else if (path.equals("/store/apps/details")) {
            String id = decode(exchange.getRequestURI().getRawQuery()).get("id");
            for (String[] app : apps) {
                if (app[0].equals(id)) {
                    page = "<html><body><div class=\"description\"><div jsname=\"C4s9Ed\">" + escape(app[4])
                            + "</div></div></body></html>";
                }
            }
        }
        byte[] body = (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** key=value pairs of a query or a form body. */
    private static Map<String, String> decode(String pairs) {
        Map<String, String> values = new HashMap<>();
        if (pairs == null) return values;
        for (String pair : pairs.split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
