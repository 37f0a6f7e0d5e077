/*
 * Pairs a private code and result string, without accessors.
 */
package cn.evrevia.hytapp.honsoapp;

/**
 * 微信下单json对应的实体
 */
public class WeChatJsonBean {
    private String code;
    private String result;
}
