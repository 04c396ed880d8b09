package clinic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN do servidor da clínica (o real não está disponível aqui): só o
 * endpoint de recusa pelo dispositivo,
 *
 *   POST /api/cidadao/chat/call/reject-device   {"token":"<fcm_token>"}
 *
 * Guarda (e imprime) o token de cada dispositivo que recusou a chamada e
 * responde 200; corpo sem token recebe 400. Só JDK (com.sun.net.httpserver).
 *
 * Sozinho: java stubs/clinic/RejectDeviceServer.java [porta]   (padrão 8089)
 */
public final class RejectDeviceServer {

    public static final String PATH = "/api/cidadao/chat/call/reject-device";
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]+)\"");

    private final HttpServer server;
    private final List<String> rejectedTokens = new CopyOnWriteArrayList<>();

    private RejectDeviceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public static RejectDeviceServer start(int port) throws IOException {
        return new RejectDeviceServer(port);
    }

    /** URL completa do endpoint, para a propriedade regula.reject.endpoint. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Tokens dos dispositivos que recusaram, na ordem em que chegaram. */
    public List<String> rejectedTokens() {
        return rejectedTokens;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 405;
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = TOKEN.matcher(body);
            status = 400;
            if (m.find()) {
                rejectedTokens.add(m.group(1));
                System.out.println("reject-device: o dispositivo " + m.group(1) + " recusou a chamada");
                status = 200;
            }
        }
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        RejectDeviceServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("reject-device em " + s.url());
    }
}
