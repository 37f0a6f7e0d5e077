/*
 * Exposes methods to page JavaScript through @JavascriptInterface: showing toasts, sharing a web
 * page or a server-issued QR image to WeChat chats or Timeline, and starting WeChat or Alipay
 * payment for an order. The image shares start a worker thread that POSTs to a server endpoint and
 * reads an image URL from the JSON "result" field. The worker downloads that image into loadbitmap
 * or loadbitmapqr, then signals one of the Handlers, which builds and sends the WeChat request.
 * Those bitmap fields are the state shared between worker and handler. The payment methods fetch
 * order parameters on the calling thread and pass them to the WeChat SDK or to Main3Activity.
 */
package cn.evrevia.hytapp.honsoapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptinterface extends  Activity{

    /**
     * App id used to create the share API instances and to register the app in wechatPay.
     */
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    public static final int SDK_PAY_FLAG = 1;

    /**
     * Written by wechat_send_qrcode's worker thread and read by handler to build the 200x200
     * thumbnail.
     */
    public Bitmap loadbitmap;
    /**
     * Written by both wechat_send_qrcode_qr and wechat_share_qr. If two downloads overlap, either
     * handler may send whichever bitmap was stored last.
     */
    public Bitmap loadbitmapqr;


    //微信分享二维码给好友
    private Handler handlerqr = new Handler() {
        // Runs on the looper of the thread that constructed this object, after a non-null
        // loadbitmapqr was stored. It sends the bitmap itself as the image to a single chat
        // (WXSceneSession), and msg contents are ignored.
        @Override
        public void handleMessage(Message msg) {

            IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID);

            WXImageObject wxImageObject = new WXImageObject(loadbitmapqr);//传入参数为bitmap

            WXMediaMessage msgs = new WXMediaMessage();
            msgs.mediaObject = wxImageObject;
            msgs.title = "知行社";
            msgs.description = "欢迎来到知行社";

            Bitmap mBp= Bitmap.createScaledBitmap(loadbitmapqr,240,480,true);
            mBp.recycle();

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // buildTransaction("img") yields "img" followed by the current millisecond count, e.g.
            // "img123456".
            req.transaction = buildTransaction("img");
            req.message = msgs;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        }
    };

    //微信分享网页给好友
    private Handler handler = new Handler() {
        // Triggered by wechat_send_qrcode. It shares the fixed page URL to a chat, using the
        // downloaded splash image only as the thumbnail.
        @Override
        public void handleMessage(Message msg) {

            IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID);

            WXWebpageObject webPage = new WXWebpageObject();
            webPage.webpageUrl = "http://reading.example/?sys=wechat";

            WXMediaMessage msgs = new WXMediaMessage(webPage);
            msgs.title = "知行社";
            msgs.description = "欢迎来到知行社";

            Bitmap thumbBmp = Bitmap.createScaledBitmap(loadbitmap, 200, 200, true);
            msgs.setThumbImage(thumbBmp);
            thumbBmp.recycle();

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Plain millisecond timestamp with no type prefix, unlike the image shares.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msgs;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);


        }
    };

    //微信分享二维码到朋友圈
    private Handler handlerqrTimeline = new Handler() {
        // Same flow as handlerqr, but sent to Timeline (WXSceneTimeline), with no title or
        // description set.
        @Override
        public void handleMessage(Message msg) {

            IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID);

            WXImageObject wxImageObject = new WXImageObject(loadbitmapqr);//传入参数为bitmap

            WXMediaMessage msgs = new WXMediaMessage();
            msgs.mediaObject = wxImageObject;


            Bitmap mBp= Bitmap.createScaledBitmap(loadbitmapqr,240,480,true);
            mBp.recycle();

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msgs;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;//分享到朋友圈
            api.sendReq(req);

        }
    };



        /**
         * Every method below uses this stored context for toasts, WeChat API creation and
         * startActivity, rather than this Activity's own context.
         */
        public JavaScriptinterface(Context c) {
        context = c;
        }

        Context context;

        @JavascriptInterface
        public void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();

        }

    @JavascriptInterface
    public void goPayment(String ssss) {
    }

    @JavascriptInterface
    public void wechat_send_qrcode_qr(String uid) {
        // uid is percent-encoded before being appended, e.g. "a b&c" becomes "a+b%26c"; a null uid
        // is sent as the text "null".
        final String url = "http://reading.example/index.php?m=home&c=api&a=loadqrcode&"+"uid="+encodeParam(uid);
        Log.e("info",url);


        // The POST and the image download run off the calling thread; only a successful download
        // reaches handlerqr.
        new Thread() {

            public void run() {
                Map<String, String> params = new HashMap<String, String>();

                // params stays empty, so uid travels only in the query string.
                String pic_json = HttpUtils.submitPostData(url, params, "utf-8");
                //得到的数据json数据解析一下
                try {
                    // A body that is not JSON or lacks "result" throws JSONException, which is
                    // printed and ends the attempt without any share or notice to the page.
                    JSONObject jb = new JSONObject(pic_json);
                    String pic_url  = jb.getString("result");
                    loadbitmapqr = getBitmapFromURL(pic_url);
                    // getBitmapFromURL returns null on I/O failure, so nothing is shared in that
                    // case.
                    if (loadbitmapqr != null) handlerqr.sendEmptyMessage(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    //获取微信分享的图片信息
    @JavascriptInterface
    public void wechat_send_qrcode() {
        // Same fetch-then-signal pattern, but the loadsplash endpoint supplies the image and
        // handler shares a web page with it as thumbnail.
        new Thread() {

            public void run() {
                Map<String, String> params = new HashMap<String, String>();

                String pic_json = HttpUtils.submitPostData("http://reading.example/index.php?m=home&c=api&a=loadsplash", params, "utf-8");
                //得到的数据json数据解析一下
                try {
                    JSONObject jb = new JSONObject(pic_json);
                    String pic_url  = jb.getString("result");
                    loadbitmap = getBitmapFromURL(pic_url);
                    if (loadbitmap != null) handler.sendEmptyMessage(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Opens the URL, decodes the whole response body as an image and returns it. An IOException,
     * including a malformed URL, is logged and yields null. BitmapFactory.decodeStream also
     * returns null for data it cannot decode, so callers check for null either way.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            Log.e("Bitmap", "returned");
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage());
            return null;
        }
    }

    @JavascriptInterface
    //微信分享二维码到朋友圈
    public void wechat_share_qr(String uid) {


        // Identical request to wechat_send_qrcode_qr; only the handler signalled at the end
        // differs, posting to Timeline instead of a chat.
        final String url = "http://reading.example/index.php?m=home&c=api&a=loadqrcode&"+"uid="+encodeParam(uid);
        Log.e("info",url);

        new Thread() {

            public void run() {
                Map<String, String> params = new HashMap<String, String>();

                String pic_json = HttpUtils.submitPostData(url, params, "utf-8");
                //得到的数据json数据解析一下
                try {
                    JSONObject jb = new JSONObject(pic_json);
                    String pic_url  = jb.getString("result");
                    loadbitmapqr = getBitmapFromURL(pic_url);
                    if (loadbitmapqr != null) handlerqrTimeline.sendEmptyMessage(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @JavascriptInterface
    //微信分享到朋友圈
    public void wechat_share() {

        // Unlike the other shares, this builds and sends the request directly on the calling
        // thread, with no network fetch and no thumbnail.
        IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID);

        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = "http://reading.example/?sys=wechat";

        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = "知行社";
        msg.description = "欢迎来到知行社";

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);

    }





    @JavascriptInterface
    public void dowx_Pay_app(String order_id) throws JSONException {
        // order_id is appended after encodeParam. The POST runs on the calling thread, and this
        // method returns only after the response arrives.
        final String url = "http://reading.example/index.php?m=home&c=api&a=wechat_json&order_id=";

        Map<String, String> params = new HashMap<String, String>();

        Toast.makeText(context, "正在请求支付", Toast.LENGTH_LONG).show();
        String payJson = HttpUtils.submitPostData(url+encodeParam(order_id), params, "utf-8");
        // Missing keys or a non-JSON body throw JSONException out to the caller, so wechatPay is
        // not reached.
        JSONObject returnjson = new JSONObject(payJson);
        // 解析参数
        String appid = returnjson.getString("appid");
        String partnerid = returnjson.getString("partnerid");
        String prepayid = returnjson.getString("prepayid");
        String sign = returnjson.getString("sign");
        String noncestr = returnjson.getString("noncestr");
        String timestamp = returnjson.getString("timestamp");
        String packageX = returnjson.getString("package");
        // An empty extData is passed to wechatPay.
        String extdata = "";
        // 微信支付
        wechatPay(appid, partnerid, prepayid, noncestr, timestamp, packageX, sign, extdata);
    }
    //微信支付
    protected void wechatPay(String appid, String partnerid, String prepayid, String noncestr, String timestamp,
                             String packageX, String sign, String extData) {
        // 微信支付
        IWXAPI api = WXAPIFactory.createWXAPI(context, appid);

        //将该app注册到微信
        api.registerApp(WX_APP_ID);
        // The API instance is keyed by the server's appid, while registerApp uses WX_APP_ID. Every
        // PayReq field below is copied verbatim from the server response, including sign, so
        // changing any value here would no longer match the server-computed signature.
        PayReq req = new PayReq();
        req.appId = appid;
        req.partnerId = partnerid;
        req.prepayId = prepayid;
        req.nonceStr = noncestr;
        req.timeStamp = timestamp;
        req.packageValue = packageX;
        req.sign = sign;
        req.extData = extData;
        api.sendReq(req);

    }


    //点击支付
    @JavascriptInterface
    public void doalipay(String order_id) {
        // The server's response is not parsed here. It is handed raw, with the original order_id,
        // to Main3Activity, which passes it unchanged to the Alipay PayTask.
        String url = "http://reading.example/index.php?m=home&c=api&a=alipay_json&order_id=";

        Map<String, String> params = new HashMap<String, String>();

        String alipayInfo = HttpUtils.submitPostData(url+encodeParam(order_id), params, "utf-8");
        Intent intent = new Intent();
        intent.putExtra("order_id", order_id);
        intent.putExtra("alipay_info", alipayInfo);

        intent.setClass(context,Main3Activity.class);
        context.startActivity(intent);
    }




    /**
     * String.valueOf lets null become "null" instead of throwing. UTF-8 is always supported by
     * Java, so the checked exception is only rewrapped as IllegalStateException.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null type gives just the timestamp; "img" gives "img" plus the timestamp. Two calls within
     * the same millisecond return equal strings.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Reads the whole response into memory in 1024-byte reads. Each write copies only len bytes,
     * so a 2500-byte body arrives as 1024 + 1024 + 452 with no padding. Any failure propagates to
     * the caller.
     */
    public static byte[] readParse(String urlPath) throws Exception {//二进制文件网络读取转换
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data_byte = new byte[1024];
        int len = 0;
        URL url = new URL(urlPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        InputStream inStream = conn.getInputStream();
        try {
            while ((len=inStream.read(data_byte)) != -1) {
                outStream.write(data_byte, 0, len);
            }
        } finally {
            inStream.close();
            conn.disconnect();
        }
        return outStream.toByteArray();
    }
}
