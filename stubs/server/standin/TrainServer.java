// Stand-in for the TRA mobile site (http://twtraffic.tra.gov.tw/twrail/mobile/...) and the timetable data
// server (http://163.29.3.98/json/...), which can't be had here. JDK only; every answer is computed from a
// small data file of stations and trains. The app keeps its URLs and reaches this through the JVM's proxy
// setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18089): requests are answered by path, whatever the host.
// Start alone: java stubs/server/standin/TrainServer.java [port] [data file]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TrainServer {
    private final Map<String, String> stations = new LinkedHashMap<>();   // 代碼 -> 名稱
    private final List<String[]> trains = new ArrayList<>();              // 車次 車種 順逆行 (代碼 到站 開車)...

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        start(port, args.length > 1 ? args[1] : "stubs/server/trains.txt");
        System.out.println("stand-in server on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port, String dataFile) throws IOException {
        TrainServer data = new TrainServer();
        for (String line : Files.readAllLines(Path.of(dataFile))) {
            String[] f = line.trim().split("\\s+");
            if (line.startsWith("#") || f.length < 2)
                continue;
            if (f.length == 2)
                data.stations.put(f[0], f[1]);
            else
                data.trains.add(f);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", data::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> args = new LinkedHashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            args.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        if (path.matches("/json/\\d{8}\\.zip")) {
            String day = path.substring(6, 14);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            sdf.setLenient(false);
            if (sdf.parse(day, new ParsePosition(0)) != null) {
                body = zip(day + ".json", timetable());
                type = "application/zip";
            }
        } else if (path.endsWith("/head.aspx"))
            body = page("", "<script src=\"common.js\"></script><script>var TRStation = [" + stationList() + "];</script>");
        else if (path.endsWith("/SearchResult.aspx"))
            body = search(args.getOrDefault("searchdate", ""), args.getOrDefault("searchtext", "").split(","));
        else if (path.endsWith("/StationList.aspx")) {
            StringBuilder rows = new StringBuilder("<tr><th>代碼</th><th>車站</th></tr>");
            stations.forEach((code, name) -> rows.append("<tr><td>").append(code).append("</td><td>").append(name).append("</td></tr>"));
            body = page("<table>" + rows + "</table>", "");
        }
        int status = body == null ? 404 : 200;
        if (body == null)
            body = "not found".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte[] page(String body, String head) {
        return ("<html><head><meta charset=\"utf-8\">" + head + "</head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private String stationList() {
        StringBuilder sb = new StringBuilder();
        stations.forEach((code, name) -> sb.append(sb.length() > 0 ? "," : "").append("{\"Code\":\"").append(code).append("\",\"Name\":\"").append(name).append("\"}"));
        return sb.toString();
    }

    // 站到站查詢：依序停靠兩站的車次
    private byte[] search(String date, String[] names) {
        String[] codes = new String[2];
        for (int i = 0; i < 2; i++) {
            for (Map.Entry<String, String> e : stations.entrySet())
                if (i < names.length && e.getValue().equals(names[i].trim()))
                    codes[i] = e.getKey();
            if (codes[i] == null)
                return page("<p>查無車站：" + (i < names.length ? names[i] : "") + "</p>", "");
        }
        StringBuilder rows = new StringBuilder("<tr><th>車次</th><th>車種</th><th>開車</th><th>到達</th></tr>");
        for (String[] t : trains) {
            int from = -1, to = -1;
            for (int i = 3; i < t.length; i += 3) {
                if (t[i].equals(codes[0])) from = i;
                if (t[i].equals(codes[1])) to = i;
            }
            if (from > 0 && from < to)
                rows.append("<tr><td>").append(t[0]).append("</td><td>").append(t[1]).append("</td><td>")
                        .append(t[from + 2]).append("</td><td>").append(t[to + 1]).append("</td></tr>");
        }
        return page("<h3>" + date + " " + names[0] + " → " + names[1] + "</h3><table>" + rows + "</table>", "");
    }

    // 資料伺服器的每日時刻表格式
    private String timetable() {
        StringBuilder sb = new StringBuilder("{\"TrainInfos\":[");
        for (int n = 0; n < trains.size(); n++) {
            String[] t = trains.get(n);
            sb.append(n > 0 ? "," : "").append("{\"Train\":\"").append(t[0]).append("\",\"CarClass\":\"").append(t[1])
                    .append("\",\"LineDir\":\"").append(t[2]).append("\",\"TimeInfos\":[");
            for (int i = 3; i < t.length; i += 3)
                sb.append(i > 3 ? "," : "").append("{\"Station\":\"").append(t[i]).append("\",\"Order\":\"").append(i / 3)
                        .append("\",\"ARRTime\":\"").append(t[i + 1]).append("\",\"DEPTime\":\"").append(t[i + 2]).append("\"}");
            sb.append("]}");
        }
        return sb.append("]}").toString();
    }

    private static byte[] zip(String name, String content) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
