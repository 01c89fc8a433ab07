// Stand-in for the DingTalk group robot webhook that SendDingDingUtil posts to: a small receiver on
// the JDK's HTTP server, on loopback only. It prints the text of each message and answers as the
// robot does. Run: java stubs/DingTalkRobot.java [port]   (default 8091, path /robot/send)

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DingTalkRobot {

    static final Pattern CONTENT = Pattern.compile("\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/robot/send", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher content = CONTENT.matcher(body);
            System.out.println("---- " + java.time.LocalDateTime.now());
            System.out.println(content.find() ? unescape(content.group(1)) : body);
            byte[] answer = "{\"errcode\":0,\"errmsg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("DingTalk robot stand-in on http://127.0.0.1:" + port + "/robot/send");
    }

    // The JSON string escapes of the message text
    static String unescape(String text) {
        return ESCAPE.matcher(text).replaceAll(m -> {
            String e = m.group(1);
            String plain = switch (e.charAt(0)) {
                case 'n' -> "\n";
                case 't' -> "\t";
                case 'r' -> "\r";
                case 'u' -> String.valueOf((char) Integer.parseInt(e.substring(1), 16));
                default -> e;
            };
            return Matcher.quoteReplacement(plain);
        });
    }
}
