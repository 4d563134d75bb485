// Stand-in for the mail API (a Mailgun-style "messages" endpoint) that mailgun/MailGun posts the support mail to: it accepts the multipart form (from, to, subject, text, attachment), stores each message in its own folder and prints where.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Start: {@code bash build/mail.sh <port> [dir]} (or {@code java stubs/standin/MailServer.java <port> [dir]}).
 * Binds 127.0.0.1. A POST to any path ending in "/messages" is stored as {@code <dir>/mail-N/message.txt}
 * (From, To, Subject, then the text) plus each attached file under its own name, and answered with JSON
 * as the real API does. The app is pointed at it by the Prefs setting MAIL_API_URL = {@link #getUrl()}.
 */
public class MailServer {

    private final HttpServer server;
    private final File dir;
    private int count;

    public MailServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to store in MAIL_API_URL. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        // No credentials are checked, so any request is accepted with or without an Authorization
        // header, whereas the real API needs basic auth with the API key and answers 401 without
        // it.
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/messages")) {
            reply(exchange, 404, "{\"message\":\"Not found\"}");
            return;
        }
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) {
            reply(exchange, 400, "{\"message\":\"Expected multipart/form-data\"}");
            return;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        File mailDir;
        synchronized (this) {
            mailDir = new File(dir, "mail-" + (++count));
        }
        mailDir.mkdirs();
        StringBuilder headers = new StringBuilder();
        String text = "";
        StringBuilder files = new StringBuilder();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String partHeaders = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = param(partHeaders, "name");
            String filename = param(partHeaders, "filename");
            if (filename != null) {
                File file = new File(mailDir, new File(filename).getName());
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(content);
                }
                files.append(", ").append(file.getName()).append(" (").append(content.length).append(" bytes)");
            } else if ("text".equals(name)) {
                text = new String(content, StandardCharsets.UTF_8);
            } else if (name != null) {
                String value = new String(content, StandardCharsets.UTF_8);
                headers.append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).append(": ").append(value).append('\n');
            }
            pos = next;
        }
        // The message is only written to disk and never delivered to its recipients, unlike the
        // real API, which queues it for sending.
        try (OutputStream out = new FileOutputStream(new File(mailDir, "message.txt"))) {
            out.write((headers + "\n" + text).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("mail stored: " + new File(mailDir, "message.txt").getPath() + files);
        reply(exchange, 200, "{\"id\":\"<" + mailDir.getName() + "@127.0.0.1>\",\"message\":\"Queued. Thank you.\"}");
    }

    private static String param(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String item : line.split(";")) {
                item = item.trim();
                if (item.startsWith(key + "=")) {
                    return item.substring(key.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        File dir = new File(args.length > 1 ? args[1] : "target/mail");
        MailServer server = new MailServer(port, dir);
        System.out.println("mail API stand-in on " + server.getUrl() + " (set MAIL_API_URL to it), storing in " + dir.getAbsolutePath());
    }
}
