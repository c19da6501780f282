/*
 * STAND-IN, not the real services: a small server on this machine for the two that Medicus calls,
 * so that runs and tests reach neither the Doctor API nor the update site.
 *
 * POST (any path): the Doctor API. It reads the JSON that Brain.askPhoto sends and answers
 * {"text": ...} made from that request: the question, the photo's size, and whether the Doctor's
 * prompt came as the system message. Without a photo or a question: status 400 and no text.
 * GET /<name>: the update site. It serves the file of that name from the site folder
 * (version.json and the APK); the query is ignored.
 *
 * Start: java -cp <a jar with org.json> stubs/MedicusStub.java [port, default 8765] [site folder, default stubs/site]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public class MedicusStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File site = new File(args.length > 1 ? args[1] : "stubs/site");
        start(port, site);
        System.out.println("Medicus stand-in on http://127.0.0.1:" + port + ", site folder " + site.getAbsolutePath());
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: any free port). */
    public static HttpServer start(int port, File site) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                if ("POST".equals(ex.getRequestMethod())) doctor(ex); else file(ex, site);
            } catch (Exception e) {
                try { reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (IOException ignored) { }
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    private static void doctor(HttpExchange ex) throws Exception {
        JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray msgs = req.optJSONArray("messages");
        String question = "";
        boolean prompt = false;
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            if ("user".equals(m.optString("role"))) question = m.optString("content");
            if (i == 0 && "system".equals(m.optString("role")) && !m.optString("content").isEmpty()) prompt = true;
        }
        String image = req.optString("image", "");
        if (image.isEmpty() || question.isEmpty()) {
            reply(ex, 400, "application/json", new JSONObject().put("error", image.isEmpty() ? "no photo" : "no question").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] jpeg = Base64.getDecoder().decode(image);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        String size = (img == null ? "?" : img.getWidth() + "x" + img.getHeight()) + ", " + jpeg.length + " bytes";
        String text = "[stand-in] asked: " + question + " | photo: " + size + " | doctor prompt: " + (prompt ? "yes" : "no");
        reply(ex, 200, "application/json", new JSONObject().put("text", text).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange ex, File site) throws IOException {
        File f = new File(site, new File(ex.getRequestURI().getPath()).getName());
        if (!f.isFile()) { reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
        reply(ex, 200, f.getName().endsWith(".json") ? "application/json" : "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("content-type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
