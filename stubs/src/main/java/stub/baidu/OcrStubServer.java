/*
 * Serves a loopback imitation of Baidu's OAuth token and multiple-invoice OCR endpoints: start()
 * binds an ephemeral port once per JVM and returns the base url, and each handler merges
 * url-encoded query and body parameters before answering with JSON.
 */
package stub.baidu;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import kd.bos.host.Databases;

/**
 * Stand-in for Baidu OCR (multiple-invoice recognition), an outside server: runs on loopback. The token
 * endpoint accepts the keys of the settings "baidu.stub.apikey" / "baidu.stub.secretkey". Recognition
 * reads the uploaded file as plain text (a pdf's text): each block (blank-line separated) is one item;
 * a block of "name：value" lines is recognised (result), any other block is not (words only).
 */
public final class OcrStubServer {
    private static HttpServer server;
    private static final String TOKEN = UUID.randomUUID().toString();

    private OcrStubServer() {
    }

    /** Start once per JVM; returns the base url. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/oauth/2.0/token", exchange -> reply(exchange, token(params(query(exchange)))));
            server.createContext("/rest/2.0/ocr/v1/multiple_invoice", exchange -> {
                Map<String, String> params = params(query(exchange));
                params.putAll(params(new String(Databases.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                reply(exchange, recognise(params));
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return query == null ? "" : query;
    }

    private static Map<String, String> params(String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static JSONObject token(Map<String, String> params) {
        JSONObject result = new JSONObject(true);
        if (params.get("client_id") != null && params.get("client_id").equals(System.getProperty("baidu.stub.apikey"))
                && params.get("client_secret") != null && params.get("client_secret").equals(System.getProperty("baidu.stub.secretkey"))) {
            // The same random token, fixed for the life of the JVM, is issued on every request,
            // and this stub never expires it, whatever expires_in says.
            result.put("access_token", TOKEN);
            result.put("expires_in", 2592000);
        } else {
            result.put("error", "invalid_client");
            result.put("error_description", "unknown client id");
        }
        return result;
    }

    private static JSONObject recognise(Map<String, String> params) throws IOException {
        JSONObject result = new JSONObject(true);
        if (!TOKEN.equals(params.get("access_token"))) {
            result.put("error_code", 110);
            result.put("error_msg", "Access token invalid or no longer valid");
            return result;
        }
        String file = params.containsKey("pdf_file") ? params.get("pdf_file") : params.get("image");
        byte[] bytes = Base64.getDecoder().decode(file == null ? "" : file);
        String text;
        // Unlike Baidu OCR, which reads the pixels of the image, this stub reads a pdf_file as its
        // PDFBox-extracted text and any other upload as UTF-8 text.
        if (params.containsKey("pdf_file")) {
            try (PDDocument document = PDDocument.load(bytes)) {
                text = new PDFTextStripper().getText(document);
            }
        } else {
            text = new String(bytes, StandardCharsets.UTF_8);
        }
        if (text.trim().isEmpty() || text.contains("\uFFFD")) {
            result.put("error_code", 216201);
            result.put("error_msg", "image format error");
            return result;
        }
        JSONArray items = new JSONArray();
        for (String block : text.trim().split("\\r?\\n\\s*\\r?\\n")) {
            JSONObject words = new JSONObject(true);
            for (String line : block.split("\\r?\\n")) {
                String[] pair = line.split("[：:]", 2);
                if (pair.length == 2 && !pair[1].trim().isEmpty()) {
                    JSONArray word = new JSONArray();
                    word.add(new JSONObject().fluentPut("word", pair[1].trim()));
                    words.put(pair[0].trim(), word);
                }
            }
            JSONObject item = new JSONObject(true);
            if (words.isEmpty()) {
                item.put("type", "others");
                item.put("words", block.trim());
            } else {
                item.put("type", "invoice");
                item.put("result", words);
            }
            items.add(item);
        }
        result.put("words_result_num", items.size());
        result.put("words_result", items);
        result.put("log_id", System.nanoTime());
        return result;
    }

    private static void reply(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
