/*
 * Stand-in for the remote verification server that ArcGatewayService POSTs an APK's MD5 to
 * (the extra io.talmelio.arc.ArcGateway.extra.VERIFY_URL); the real one can't be had here.
 * It approves exactly the files in one folder: a POST whose form field md5 is the MD5 of a
 * file in DIR gets 200, any other request 403. It listens on loopback only.
 *
 * Start: java stubs/VerifyServer.java PORT DIR
 */

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

public class VerifyServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        // The server's one dispatcher thread handles each request, so one digest serves them all.
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String sum = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8);
                for (String field : body.split("&")) {
                    String[] pair = field.split("=", 2);
                    if (pair.length == 2 && "md5".equals(
                            URLDecoder.decode(pair[0], StandardCharsets.UTF_8))) {
                        sum = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
                    }
                }
            }
            int code = sum != null && isApproved(dir, md5, sum) ? 200 : 403;
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        System.out.println("VerifyServer on port " + port + ", approving the files in " + dir);
    }

    private static boolean isApproved(File dir, MessageDigest md5, String sum)
            throws IOException {
        File[] files = dir.listFiles(File::isFile);
        if (files == null) {
            return false;
        }
        for (File file : files) {
            byte[] digest = md5.digest(Files.readAllBytes(file.toPath()));
            if (HexFormat.of().formatHex(digest).equalsIgnoreCase(sum)) {
                return true;
            }
        }
        return false;
    }
}
