/*
 * Chooses a payment link for the "wxpay" or "alipay" channel from a response body, accepts only
 * links that fit strict shape rules, and rewrites one https form into an app-scheme link.
 * packageFor maps an accepted app link to the package to open.
 */
package net.dratevik.app;

import java.net.URI;
import java.net.URLEncoder;

import org.json.JSONObject;

final class NativePaymentLink {
    /**
     * Keys are tried in order, and for each key the top level comes before "raw". The first
     * accepted value wins; the result is "" when none is accepted.
     */
    static String select(JSONObject body,String channel){JSONObject raw=body.optJSONObject("raw");for(String key:new String[]{"urlscheme","payurl2","payurl","checkout_url"})for(JSONObject source:new JSONObject[]{body,raw}){String value=source==null?"":source.optString(key,"");if(supported(value,channel))return walletLink(value,channel);}return"";}
    /**
     * Only https links on qr.alipay.com in the alipay channel are wrapped, URL-encoded, as the url
     * parameter of an alipays startapp link; other values and parse failures return unchanged.
     */
    static String walletLink(String value,String channel){try{URI uri=new URI(value);if("alipay".equals(channel)&&"https".equalsIgnoreCase(uri.getScheme())&&"qr.alipay.com".equalsIgnoreCase(uri.getHost()))value="alipays://platformapi/startapp?appId=20000067&url="+URLEncoder.encode(value,"UTF-8");}catch(Exception ignored){}return value;}
    /**
     * Requires at most 16384 characters, no user info and a non-empty host. An https link must use
     * the default port; any other link must use its own channel's scheme with the listed host, and
     * alipays links also need the path /startapp.
     */
    static boolean supported(String value,String channel){if(value==null||value.length()>16384||!("wxpay".equals(channel)||"alipay".equals(channel)))return false;try{URI uri=new URI(value);String scheme=uri.getScheme();return uri.getRawUserInfo()==null&&uri.getHost()!=null&&!uri.getHost().isEmpty()&&("https".equalsIgnoreCase(scheme)?(uri.getPort()==-1||uri.getPort()==443):"wxpay".equals(channel)&&"weixin".equalsIgnoreCase(scheme)&&("wap".equalsIgnoreCase(uri.getHost())||"wxpay".equalsIgnoreCase(uri.getHost()))||"alipay".equals(channel)&&"alipays".equalsIgnoreCase(scheme)&&"platformapi".equalsIgnoreCase(uri.getHost())&&"/startapp".equalsIgnoreCase(uri.getPath()));}catch(Exception ignored){return false;}}
    /**
     * https links and unparsable values give "".
     */
    static String packageFor(String value){try{String scheme=new URI(value).getScheme();return"weixin".equalsIgnoreCase(scheme)?"com.tencent.mm":"alipays".equalsIgnoreCase(scheme)?"com.eg.android.AlipayGphone":"";}catch(Exception ignored){return"";}}
    static String label(String channel){return"alipay".equals(channel)?"支付宝":"微信支付";}
}
