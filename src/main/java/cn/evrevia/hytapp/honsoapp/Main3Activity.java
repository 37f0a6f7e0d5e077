/*
 * Runs an Alipay payment for the order string that JavaScriptinterface.doalipay passes in, then
 * closes itself once the SDK reports back. onCreate reads the alipay_info extra and calls
 * PayTask.pay on a new thread because that call blocks. The result string returns to mHandler as
 * an SDK_PAY_FLAG message. mHandler parses it with PayResult, shows a toast chosen by
 * resultStatus, and finishes the activity in every branch of that case.
 */
package cn.evrevia.hytapp.honsoapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

public class Main3Activity extends AppCompatActivity {
    /**
     * The raw server response forwarded by doalipay, passed to pay unchanged.
     */
    public String alipayInfo;

    public String order_id;
    public static final int SDK_PAY_FLAG = 1;
    public String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        intent.getStringExtra("order_id");
        alipayInfo = intent.getStringExtra("alipay_info");

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(Main3Activity.this);
                //调用支付接口
                String result = alipay.pay(alipayInfo,true);
                // Wrapping the result in a Message moves it from the pay thread to mHandler, where
                // toasts and finish() are run.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }
    /**
     * Created during field initialisation on the thread constructing the activity, so
     * handleMessage runs on that thread's looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    payResult.getResult();
                    // Codes are compared as strings with TextUtils.equals, which accepts null. For
                    // example, "6001" lands in the third branch, while null or any unlisted code
                    // falls to the final else.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为"9000"则代表支付成功，具体状态码代表含义可参考接口文档

                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(getApplicationContext(), "支付成功",
                                Toast.LENGTH_LONG).show();
                        finish();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(getApplicationContext(), "支付结果确认中",
                                Toast.LENGTH_LONG).show();
                        finish();
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        Toast.makeText(getApplicationContext(), "支付取消",
                                Toast.LENGTH_LONG).show();
                        finish();
                    } else if (TextUtils.equals(resultStatus, "6002")) {
                        Toast.makeText(getApplicationContext(), "网络问题",
                                Toast.LENGTH_LONG).show();
                        finish();
                    } else if (TextUtils.equals(resultStatus, "5000")) {
                        Toast.makeText(getApplicationContext(), "请求重复",
                                Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                        Toast.makeText(getApplicationContext(), "支付失败",
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;
                }
                // Messages other than SDK_PAY_FLAG are ignored and leave the activity open.
                default:
                    break;
            }
        };
    };
}
