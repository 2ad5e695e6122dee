package net.dratevik.app;

import java.net.URI;
import java.net.URLEncoder;

import org.json.JSONObject;

final class NativePaymentLink {
    /**
     * Key order sets priority, and for each key the top-level body is tried before "raw". The
     * first supported value wins; otherwise the result is "".
     */
    static String select(JSONObject body,String channel){JSONObject raw=body.optJSONObject("raw");for(String key:new String[]{"urlscheme","payurl2","payurl","checkout_url"})for(JSONObject source:new JSONObject[]{body,raw}){String value=source==null?"":source.optString(key,"");if(supported(value,channel))return walletLink(value,channel);}return"";}
    /**
     * A qr.alipay.com https link is URL-encoded into an alipays startapp link. Any other value, or
     * one that fails to parse, is returned unchanged.
     */
    static String walletLink(String value,String channel){try{URI u=new URI(value);if("alipay".equals(channel)&&"https".equalsIgnoreCase(u.getScheme())&&"qr.alipay.com".equalsIgnoreCase(u.getHost()))value="alipays://platformapi/startapp?appId=20000067&url="+URLEncoder.encode(value,"UTF-8");}catch(Exception ignored){}return value;}
    /**
     * Needs at most 16384 chars, no user info and a host. https must use the default port; custom
     * schemes are accepted only for their own channel.
     */
    static boolean supported(String value,String channel){if(value==null||value.length()>16384||!("wxpay".equals(channel)||"alipay".equals(channel)))return false;try{URI u=new URI(value);String s=u.getScheme();return u.getRawUserInfo()==null&&u.getHost()!=null&&!u.getHost().isEmpty()&&("https".equalsIgnoreCase(s)?(u.getPort()==-1||u.getPort()==443):"wxpay".equals(channel)&&"weixin".equalsIgnoreCase(s)&&("wap".equalsIgnoreCase(u.getHost())||"wxpay".equalsIgnoreCase(u.getHost()))||"alipay".equals(channel)&&"alipays".equalsIgnoreCase(s)&&"platformapi".equalsIgnoreCase(u.getHost())&&"/startapp".equalsIgnoreCase(u.getPath()));}catch(Exception ignored){return false;}}
    static String packageFor(String value){try{String s=new URI(value).getScheme();return"weixin".equalsIgnoreCase(s)?"com.tencent.mm":"alipays".equalsIgnoreCase(s)?"com.eg.android.AlipayGphone":"";}catch(Exception ignored){return"";}}
    /**
     * Every channel other than "alipay" gets the 微信支付 label.
     */
    static String label(String channel){return"alipay".equals(channel)?"支付宝":"微信支付";}
}
