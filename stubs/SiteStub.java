// Stand-in for the reading site's server (reading.example), which can't be had here: JDK only, on 127.0.0.1.
// The app's URLs stay as written; the JVM's http.proxyHost/http.proxyPort point them here.
// Run alone: java stubs/SiteStub.java [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import javax.imageio.ImageIO;

public class SiteStub {
    static final String SITE = "http://reading.example/";
    /** WeChat Pay merchant key and Alipay app key pair, the stand-in's own. */
    public static final String PAY_KEY = UUID.randomUUID().toString().replace("-", "");
    static KeyPair alipayKeys;

    public static HttpServer start(int port) throws Exception {
        alipayKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SiteStub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getAddress().getPort();
        System.out.println("reading.example stand-in on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new TreeMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "utf-8"));
        }
        String path = ex.getRequestURI().getPath(), type = "application/json", body;
        String id = q.getOrDefault("uid", q.getOrDefault("order_id", ""));
        byte[] out;
        try {
            if (path.equals("/splash.png")) {
                out = png(300, 150, 0xFF3366CC);
                type = "image/png";
            } else if (path.equals("/qr.png")) {
                out = png(120, 120, id.hashCode() | 0xFF000000);
                type = "image/png";
            } else if (!path.equals("/index.php")) {
                body = "";
                for (String call : new String[] {"showToast('你好')", "goPayment('1')", "wechat_send_qrcode()",
                        "wechat_send_qrcode_qr('1')", "wechat_share_qr('1')", "wechat_share()",
                        "dowx_Pay_app('1')", "doalipay('1')"}) {
                    body += "<p><a href=\"javascript:window.android." + call + "\">" + call + "</a></p>\n";
                }
                out = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                out = api(q.getOrDefault("a", ""), id).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static String api(String action, String id) throws Exception {
        if (action.equals("loadsplash")) {
            return "{\"code\":1,\"result\":\"" + SITE + "splash.png\"}";
        }
        if (id.isEmpty()) {
            return "{\"code\":0,\"result\":\"参数错误\"}";
        }
        if (action.equals("loadqrcode")) {
            return "{\"code\":1,\"result\":\"" + SITE + "qr.png?uid=" + URLEncoder.encode(id, "utf-8") + "\"}";
        }
        Map<String, String> f = new TreeMap<>();
        if (action.equals("wechat_json")) {
            f.put("appid", "wx0000000000000000");
            f.put("partnerid", "1900000109");
            f.put("prepayid", "wx" + md5(PAY_KEY + id).substring(0, 30).toLowerCase());
            f.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
            f.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            f.put("package", "Sign=WXPay");
            f.put("sign", md5(join(f, false) + "&key=" + PAY_KEY));
            StringBuilder json = new StringBuilder();
            for (Map.Entry<String, String> e : f.entrySet()) {
                json.append(json.length() == 0 ? "{" : ",").append('"').append(e.getKey()).append("\":\"")
                        .append(e.getValue()).append('"');
            }
            return json + "}";
        }
        if (action.equals("alipay_json")) {
            f.put("app_id", "2021000000000000");
            f.put("biz_content", "{\"out_trade_no\":\"" + id + "\",\"total_amount\":\"0.01\",\"subject\":\"知行社\","
                    + "\"product_code\":\"QUICK_MSECURITY_PAY\"}");
            f.put("charset", "utf-8");
            f.put("method", "alipay.trade.app.pay");
            f.put("sign_type", "RSA2");
            f.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            f.put("version", "1.0");
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initSign(alipayKeys.getPrivate());
            rsa.update(join(f, false).getBytes(StandardCharsets.UTF_8));
            f.put("sign", Base64.getEncoder().encodeToString(rsa.sign()));
            return join(f, true);
        }
        return "{\"code\":0,\"result\":\"unknown action\"}";
    }

    /** key=value pairs in key order, joined by &: as signed, or URL-encoded as an order string. */
    static String join(Map<String, String> f, boolean encode) throws IOException {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : f.entrySet()) {
            s.append(s.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                    .append(encode ? URLEncoder.encode(e.getValue(), "utf-8") : e.getValue());
        }
        return s.toString();
    }

    public static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    static byte[] png(int w, int h, int argb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
