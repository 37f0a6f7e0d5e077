/*
 * Pulls the resultStatus and result values out of an Alipay result string of key={value} pairs
 * separated by semicolons. Either value is null when its key is absent or the string is null.
 */
package cn.evrevia.hytapp.honsoapp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝返回的结果：resultStatus={…};memo={…};result={…}
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        resultStatus = value(rawResult, "resultStatus");
        result = value(rawResult, "result");
    }

    private static String value(String rawResult, String key) {
        // The lazy match stops at the first } that is followed by ;word={ or by the end, so braces
        // nested inside a value stay: result={{"code":"1"}} gives {"code":"1"}.
        Matcher m = Pattern.compile("(?:^|;)" + key + "=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL)
                .matcher(rawResult == null ? "" : rawResult);
        return m.find() ? m.group(1) : null;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
