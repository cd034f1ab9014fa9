/*
 * Stand-in for the firmware update server, which is outside the app. Tests and the launcher start
 * it on the host and port of the system property update.url (the surefire setting is
 * http://127.0.0.1:18089/v2/firmware), which UpdateManager reads once into static finals.
 */
package com.w2.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * Serves the builds in a folder, one subfolder per build id, each holding buildInfo.json,
 * DFU_Dash.wwfw, DFU_Dot.wwfw and resources.wwz:
 * GET /v2/firmware lists [{"id","buildInfo":{…}}] with the highest id first,
 * GET /v2/firmware/&lt;id&gt;/url gives each artifact's URL, and
 * GET /v2/firmware/&lt;id&gt;/&lt;artifact&gt; gives the artifact's bytes.
 */
public class UpdateServer {
    private static final String DEFAULT_URL = "http://127.0.0.1:18089/v2/firmware";
    private static final String[] ARTIFACTS = {"DFU_Dash.wwfw", "DFU_Dot.wwfw", "resources.wwz"};

    private final File mBuildsDir;
    private final String mUrl;
    private final String mPath;
    private final HttpServer mServer;

    /**
     * Listens on the host and port of update.url (127.0.0.1:18089 when it is not set) and serves
     * under its path.
     */
    public UpdateServer(File buildsDir) throws IOException {
        mBuildsDir = buildsDir;
        mUrl = System.getProperty("update.url", DEFAULT_URL);
        final URI uri = URI.create(mUrl);
        mPath = uri.getPath();
        mServer = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        mServer.createContext(mPath, this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "" lists the builds; "/<id>/url" and "/<id>/<artifact>" address one build.
        final String[] parts = exchange.getRequestURI().getPath().substring(mPath.length()).split("/");
        if (parts.length <= 1) {
            send(exchange, 200, "application/json", listBuilds());
        } else if (parts.length == 3 && parts[2].equals("url")) {
            send(exchange, 200, "application/json", artifactUrls(parts[1]));
        } else if (parts.length == 3 && new File(mBuildsDir, parts[1] + "/" + parts[2]).isFile()) {
            send(exchange, 200, "application/octet-stream",
                    Files.readAllBytes(new File(mBuildsDir, parts[1] + "/" + parts[2]).toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private byte[] listBuilds() throws IOException {
        final String[] ids = mBuildsDir.list();
        Arrays.sort(ids, Collections.reverseOrder());
        final StringBuilder json = new StringBuilder("[");
        for (String id : ids) {
            final byte[] buildInfo = Files.readAllBytes(new File(mBuildsDir, id + "/buildInfo.json").toPath());
            json.append(json.length() > 1 ? "," : "")
                    .append("{\"id\":\"").append(id).append("\",\"buildInfo\":")
                    .append(new String(buildInfo, StandardCharsets.UTF_8)).append("}");
        }
        return json.append("]").toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] artifactUrls(String id) {
        final StringBuilder json = new StringBuilder("{");
        for (String artifact : ARTIFACTS) {
            json.append(json.length() > 1 ? "," : "")
                    .append("\"").append(artifact).append("\":\"")
                    .append(mUrl).append("/").append(id).append("/").append(artifact).append("\"");
        }
        return json.append("}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
