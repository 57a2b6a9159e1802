/*
 * Fourteen vendor constants with no fields; only name and ordinal distinguish them.
 */
package com.syratec.agentconsole.model;

public enum Vendor {
    FIVE9, SALESFORCE, FACEBOOK, TWITTER, WHATSAPP, WECHAT, QQMOBILE, APPLE, SKYPE, SNAPCHAT, VIBER, LINE, TELEGRAM, KAKAO
}
