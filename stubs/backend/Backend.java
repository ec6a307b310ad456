// Stand-in for the app's two servers, which can't be had here: apps-backend.example (the ad unit
// ids JSON) and api.wellezo.example (register.php), over HTTPS on 127.0.0.1:443, with the
// self-signed certificate in backend.p12. The hosts file beside it points both names here.
// Run from the project's root: java stubs/backend/Backend.java [country, default ES]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final Path DIR = Path.of("stubs/backend");

    public static void main(String[] args) throws Exception {
        // The real server finds the country from the caller's address; this one is told it.
        String country = args.length > 0 ? args[0] : "ES";
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("backend.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/gplay/utils/jsons/alias_admob_ids.json",
                exchange -> reply(exchange, Files.readString(DIR.resolve("alias_admob_ids.json"))));
        server.createContext("/gplay/utils/register.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                form.put(decode(pair[0]), pair.length > 1 ? decode(pair[1]) : "");
            }
            List<String> names = List.of("install_id", "version", "device", "alias");
            if (names.stream().anyMatch(name -> form.getOrDefault(name, "").isEmpty())) {
                reply(exchange, "ko");
                return;
            }
            // The app encodes device and alias once itself before the form encoding.
            System.out.println("register.php: install_id=" + form.get("install_id") + " version="
                    + form.get("version") + " device=" + decode(form.get("device"))
                    + " alias=" + decode(form.get("alias")));
            reply(exchange, "{\"status\":\"ok\",\"country\":\"" + country + "\"}");
        });
        server.start();
        System.out.println("backend stand-in on https://127.0.0.1:443, country " + country);
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
