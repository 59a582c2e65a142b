/*
 * SDK更新服务器的替身（stub），只监听127.0.0.1，供本机运行与测试。
 * 启动：java stubs/UpdateServer.java PORT APK VERSIONCODE [force]
 * POST /sdk/update 按提交的包名与versionCode回答是否更新；GET /APK文件名 下载APK（支持Range）；其他为404。
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers from fixed startup settings: update is true only when the posted versionCode is below
 * the configured one, force never changes per request, and market joins the posted packageName, a
 * "|" and this server's own URL for the APK, which is reread from disk on each download.
 */
public class UpdateServer {
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]), args.length > 3 && args[3].equals("force"));
        System.out.println("update server on http://127.0.0.1:" + args[0] + "/");
    }

    public static HttpServer start(int port, File apk, int versionCode, boolean force) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/sdk/update") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int posted = Integer.parseInt(field(body, "versionCode"));
                String reply = "{\"update\":" + (posted < versionCode) + ",\"force\":" + force + ",\"versionCode\":" + versionCode
                        + ",\"market\":\"" + field(body, "packageName") + "|http://127.0.0.1:" + server.getAddress().getPort() + "/" + apk.getName()
                        + "\",\"content\":\"版本" + posted + "可更新到版本" + versionCode + "\"}";
                send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/" + apk.getName()) && apk.isFile()) {
                byte[] data = Files.readAllBytes(apk.toPath());
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range == null) {
                    send(exchange, 200, data);
                    return;
                }
                //单个区间：bytes=开始-[结束]
                String[] bounds = range.substring(6).split("-", -1);
                int start = Integer.parseInt(bounds[0]);
                int end = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
                send(exchange, 206, Arrays.copyOfRange(data, start, end + 1));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    //JSON中字符串或数字字段的值
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
