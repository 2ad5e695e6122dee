/*
 * Builds the account-and-security page, which shows a phone-management card and then fills in the
 * rest from an asynchronous session fetch. A signed-in user gets their masked phone number and a
 * button to change or verify it. Otherwise the card gets a login button. Each button's completion
 * callback calls show again, so the page rebuilds with fresh session data.
 */
package net.dratevik.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class AccountConnections {
    static void show(MainActivity activity) {
        activity.page("账号与安全", 3);
        int screen=activity.screen;
        LinearLayout card=activity.ui.card(activity.body);
        card.addView(activity.ui.text("手机号管理",19,NativeUi.INK,true));
        activity.note(card,"手机号用于验证码登录，更换后仍保留当前账号的积分与作品。");
        activity.api.get("/api/auth/get-session?disableCookieCache=true",(response,error)->{
            // The screen counter is captured before the request, so a reply that arrives after the
            // activity is destroyed or the user has navigated elsewhere is dropped instead of
            // drawing into a replaced page.
            if(activity.isDestroyed()||activity.screen!=screen)return;
            JSONObject user=response==null?null:response.optJSONObject("user");
            final TextView action;
            if(error==null&&user!=null){
                String phone=user.optString("phoneNumber","").trim();
                // Falls back to the snake_case key when the camelCase one is empty, and treats the
                // literal text "null" as absent.
                if(phone.isEmpty()||"null".equals(phone))phone=user.optString("phone_number","").trim();
                boolean bound=!(phone.isEmpty()||"null".equals(phone));
                // Mask the middle four digits of the phone number.
                activity.note(card,bound?"手机号："+phone.replaceAll("(\\d{3})\\d{4}(\\d{4})","$1****$2"):"手机号：暂未读取到");
                JSONObject session=response;
                // The whole session response, not just the user object, is handed to the bind
                // flow.
                action=activity.ui.button(bound?"更换手机号":"验证手机号",false,()->NativePhoneLogin.bind(activity,session,()->show(activity)));
            } else action=activity.ui.button("登录账户",true,()->NativeAuth.show(activity,NativeAuth.LOGIN,()->show(activity)));
            card.addView(action);
        });
    }
}
