/*
 * Robolectric tests that drive the JavaScriptinterface that MainActivity registers, and check what
 * shows on screen or leaves as an Intent. The proxy properties, set once per class, send the app's
 * http requests to SiteStub's local server while its URLs stay as written. WeChatStub.install puts
 * a WeChat package in place for the tests that need one. Work done on background threads is waited
 * for by polling while the main looper is idled.
 */
package cn.evrevia.hytapp.honsoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubs.SiteStub;
import stubs.WeChatStub;

/** The app's jobs, from the bridge that MainActivity registers, against the site and WeChat stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Bundle key for the OpenSDK's target scene; the tests expect 0 for a chat and 1 for Moments.
     */
    private static final String SCENE = "_wxapi_sendmessagetowx_req_scene";
    private static HttpServer site;
    private MainActivity activity;
    private WebView webView;
    private JavaScriptinterface bridge;

    @BeforeClass
    public static void startSite() throws Exception {
        // Port 0 lets the system pick a free port, which the proxy port below then reads back.
        site = SiteStub.start(0);
        // HttpURLConnection honours these properties, so requests to reading.example reach the
        // local server; they are set before any test runs.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.getAddress().getPort()));
    }

    @AfterClass
    public static void stopSite() {
        site.stop(0);
    }

    @Before
    public void setUp() {
        // setupActivity runs onCreate through onResume, so the WebView and its bridge exist before
        // each test.
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow records interfaces by the name passed to addJavascriptInterface; any other
        // name would give null here.
        bridge = (JavaScriptinterface) shadowOf(webView).getJavascriptInterface("android");
    }

    /** Waits for the job's thread, idling the main looper, until done holds (30 s at most). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // On timeout the loop returns quietly, so the caller's next assertion reports the failure;
        // 1500 sleeps of 20 ms make up the 30 s.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the bridge's own threads to end, then runs what they posted. */
    private static void joinBridgeThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads whose class is declared inside JavaScriptinterface match. A plain
            // Thread running a Runnable has class Thread, whose enclosing class is null, so it is
            // not joined.
            if (thread.getClass().getEnclosingClass() == JavaScriptinterface.class) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the job sent to another app. */
    private Intent sent() throws InterruptedException {
        await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        // peek leaves the Intent queued while polling, and get removes it, so a second sent()
        // waits for the next Intent instead of returning this one.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startShowsTheSiteWithTheBridge() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        assertEquals("http://reading.example/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void showToastShowsTheTextLong() {
        bridge.showToast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void sendQrcodeSendsTheSiteToAChatWithTheSplashAsThumb() throws Exception {
        WeChatStub.install();
        bridge.wechat_send_qrcode();
        Intent intent = sent();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        Bundle req = intent.getExtras();
        assertEquals(0, req.getInt(SCENE));
        assertEquals("http://reading.example/?sys=wechat", req.getString("_wxwebpageobject_webpageUrl"));
        assertEquals("知行社", req.getString("_wxobject_title"));
        assertEquals("欢迎来到知行社", req.getString("_wxobject_description"));
        byte[] thumb = req.getByteArray("_wxobject_thumbdata");
        Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        // The test expects SiteStub's 300-by-150 splash to arrive scaled to 200 wide.
        assertEquals(200, bitmap.getWidth());
        int pixel = bitmap.getPixel(100, 100);  // the splash's colour, 0x3366CC, through JPEG
        // The channel differences are summed and kept under 8 to allow for JPEG's lossy colours.
        assertTrue(Math.abs(Color.red(pixel) - 0x33) + Math.abs(Color.green(pixel) - 0x66)
                + Math.abs(Color.blue(pixel) - 0xCC) < 8);
    }

    @Test
    public void qrSharesSendEachUsersImageToAChatAndToMoments() throws Exception {
        WeChatStub.install();
        bridge.wechat_send_qrcode_qr("");  // the site gives no image without a uid: nothing is sent
        bridge.wechat_share_qr("");
        // The empty-uid calls may run on bridge threads, so those threads are joined first;
        // otherwise the null check below could pass before they had sent anything.
        joinBridgeThreads();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        bridge.wechat_send_qrcode_qr("7");
        Bundle chat = sent().getExtras();
        byte[] image = chat.getByteArray("_wximageobject_imageData");
        bridge.wechat_share_qr("8");
        Bundle moments = sent().getExtras();
        assertEquals(0, chat.getInt(SCENE));
        assertEquals(1, moments.getInt(SCENE));
        assertEquals(120, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        // SiteStub colours each QR from the hash of the uid, so uid 7 and uid 8 give different
        // bytes, which shows that each send fetched its own user's image.
        assertFalse(Arrays.equals(image, moments.getByteArray("_wximageobject_imageData")));
    }

    @Test
    public void shareSendsTheSiteToMoments() throws Exception {
        WeChatStub.install();
        bridge.wechat_share();
        Bundle req = sent().getExtras();
        assertEquals(1, req.getInt(SCENE));
        assertEquals("http://reading.example/?sys=wechat", req.getString("_wxwebpageobject_webpageUrl"));
    }

    @Test
    public void withoutWeChatAShareStartsNothing() {
        // WeChatStub.install is not called here, so the package manager holds no WeChat app.
        bridge.wechat_share();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void wechatPaySendsTheSitesFieldsAsAPayReq() throws Exception {
        WeChatStub.install();
        bridge.dowx_Pay_app("O1");
        Bundle req = sent().getExtras();
        assertEquals("wx0000000000000000", req.getString("_wxapi_payreq_appid"));
        assertEquals("Sign=WXPay", req.getString("_wxapi_payreq_packagevalue"));
        // the site's signature holds only if every field reached WeChat as the site gave it
        String signed = "appid=wx0000000000000000&noncestr=" + req.getString("_wxapi_payreq_noncestr")
                + "&package=Sign=WXPay&partnerid=" + req.getString("_wxapi_payreq_partnerid")
                + "&prepayid=" + req.getString("_wxapi_payreq_prepayid")
                + "&timestamp=" + req.getString("_wxapi_payreq_timestamp");
        // The string above lists the fields in the alphabetical order in which SiteStub's TreeMap
        // signed them, and PAY_KEY is appended last, as it is there.
        assertEquals(SiteStub.md5(signed + "&key=" + SiteStub.PAY_KEY), req.getString("_wxapi_payreq_sign"));
    }

    @Test(expected = JSONException.class)
    public void wechatPayWithoutAnOrderEndsInJSONException() throws Exception {
        WeChatStub.install();
        // With no order id, SiteStub answers {"code":0,"result":"参数错误"}, which holds no pay
        // fields; the test expects the JSONException to reach the caller.
        bridge.dowx_Pay_app("");
    }

    @Test
    public void alipayRunsPayTaskAndToastsUnpaid() throws Exception {
        bridge.doalipay("O2");
        // There is no waiting here: the test expects doalipay to have started Main3Activity by the
        // time it returns.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("O2", intent.getStringExtra("order_id"));
        // The order id sits inside the URL-encoded biz_content that SiteStub's alipay_json builds;
        // %22 and %3A are the encoded quote and colon.
        assertTrue(intent.getStringExtra("alipay_info").contains("out_trade_no%22%3A%22O2%22"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));  // past the SDK's 3-second guard
        // Created from the captured Intent, Main3Activity gets the same order_id and alipay_info
        // extras; its toast is then awaited rather than read at once.
        Main3Activity pay = Robolectric.buildActivity(Main3Activity.class, intent).create().get();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void payResultIsParsedAndEachStatusToasted() throws Exception {
        PayResult result = new PayResult("resultStatus={9000};memo={处理成功};result={{\"response\":{\"code\":\"10000\"}}}");
        assertEquals("9000", result.getResultStatus());
        assertEquals("{\"response\":{\"code\":\"10000\"}}", result.getResult());

        // The activity is built without create(), and its private mHandler is read by reflection,
        // so the test relies on that field being set at construction.
        Main3Activity pay = Robolectric.buildActivity(Main3Activity.class).get();
        Field field = Main3Activity.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(pay);
        String[][] toasts = {{"9000", "支付成功"}, {"8000", "支付结果确认中"}, {"6001", "支付取消"},
                {"6002", "网络问题"}, {"5000", "请求重复"}, {"4000", "支付失败"}};
        for (String[] toast : toasts) {
            // handleMessage runs synchronously on this thread, so each status's toast can be read
            // straight after, and each status must map to its own text.
            handler.handleMessage(Message.obtain(handler, Main3Activity.SDK_PAY_FLAG,
                    "resultStatus={" + toast[0] + "};memo={};result={}"));
            assertEquals(toast[1], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(pay.isFinishing());
    }
}
