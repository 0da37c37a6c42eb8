package com.zaltelor.konilo;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vm-files.example server: HTTPS on 127.0.0.1:443 that answers GET /NAME.gz with
 * the gzip of the file NAME in the folder it serves, compressed as it is served, and 404 for
 * anything else. Its key is the one that the build makes and the client trusts (javax.net.ssl.trustStore).
 */
public final class VmFilesServer {
    private VmFilesServer() {}

    public static HttpsServer start(File folder) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.substring(1, Math.max(1, path.length() - 3)));
            if (!"GET".equals(exchange.getRequestMethod()) || !path.endsWith(".gz") || path.indexOf('/', 1) >= 0
                    || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) { Files.copy(file.toPath(), out); }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
