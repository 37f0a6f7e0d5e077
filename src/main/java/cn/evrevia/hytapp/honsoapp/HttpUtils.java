/*
 * Posts params as a URL-encoded form and returns the reply body as text. The one charset name
 * encodes the fields, labels the Content-Type, writes the body and decodes the reply.
 */
package cn.evrevia.hytapp.honsoapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {

    //以表单方式POST参数，返回服务器的应答
    public static String submitPostData(String strUrlPath, Map<String, String> params, String encode) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Pairs are joined by & in the map's iteration order, with no separator before the
                // first: {a=1, b=x y} gives a=1&b=x+y, and an empty map posts an empty body.
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), encode))
                        .append('=').append(URLEncoder.encode(entry.getValue(), encode));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(strUrlPath).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encode);
            OutputStream outStream = conn.getOutputStream();
            outStream.write(body.toString().getBytes(encode));
            outStream.close();

            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] data_byte = new byte[1024];
            int len;
            // HttpURLConnection throws here on an error status such as 404, so such replies also
            // end as the empty string below.
            InputStream inStream = conn.getInputStream();
            while ((len = inStream.read(data_byte)) != -1) {
                response.write(data_byte, 0, len);
            }
            inStream.close();
            return response.toString(encode);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
