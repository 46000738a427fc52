package com.dalvirio.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the firmware update server, which is not this project's: an HTTP server on 127.0.0.1
 * that serves version.html as JSON with the version and filename that its caller sets, and the
 * firmware files from the caller's folder. It keeps the paths that it was asked for.
 */
public class UpdateServer {
    public String version;
    public String filename;
    public final List<String> requested = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public UpdateServer(File folder, String version, String filename) throws IOException {
        this.version = version;
        this.filename = filename;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/dfu/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/dfu/".length());
            requested.add(name);
            byte[] body = null;
            if (name.equals("version.html")) {
                JsonObject json = new JsonObject();
                json.addProperty("version", this.version);
                json.addProperty("filename", this.filename);
                body = json.toString().getBytes(StandardCharsets.UTF_8);
            } else if (new File(folder, name).isFile()) {
                body = Files.readAllBytes(new File(folder, name).toPath());
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dfu/";
    }

    public void stop() {
        server.stop(0);
    }
}
