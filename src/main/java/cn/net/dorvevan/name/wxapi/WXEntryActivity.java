/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent pass the incoming intent to
 * handleIntent, which calls onReq or onResp on this activity. A successful login response starts a
 * background thread that exchanges the code for an access token, fetches the user's profile and
 * posts it to the app server. On success it stores userid, unionid, userkey and logintime in the
 * "data" preferences read by Login, starts MainActivity and finishes the Login screen. Share
 * results and failed responses are only logged before this screen closes.
 */
package cn.net.dorvevan.name.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cn.net.dorvevan.name.HttpUtils;
import cn.net.dorvevan.name.MainActivity;
import cn.net.dorvevan.name.MyToast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI WXapi;
    /**
     * Compared with baseResp.getType(): a login response takes the token path, while a share
     * response only logs and finishes.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1; //登录时返回
    private static final int RETURN_MSG_TYPE_SHARE = 2; //分享时返回
    private Handler handler;
    private String TAG = "AppLog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "WXEntry运行了.....");

        // A client is created without registerApp; it is used only to decode the callback intent
        // and dispatch it to this handler.
        WXapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        WXapi.handleIntent(getIntent(),this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest callback when WeChat delivers to an
        // instance that already exists.
        setIntent(intent);
        WXapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(TAG, "onReq: " + baseReq);
        // Requests started from WeChat are not handled; the screen closes at once.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only ERR_OK and the four failure codes below have cases, so any other code matches
        // nothing and this method takes no action for it.
        switch (baseResp.errCode) {

            case BaseResp.ErrCode.ERR_OK:

                // On success the response type chooses the path; a type other than login or share
                // matches no case.
                switch (baseResp.getType()) {
                    case RETURN_MSG_TYPE_LOGIN:

                        //拿到了微信返回的code,立马再去请求access_token
                        String code = ((SendAuth.Resp) baseResp).code;
                        // The one-time code from WeChat is placed straight into the query string
                        // of the token request.
                        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code=" + code + "&grant_type=authorization_code";
                        // The three HTTP calls run on a new thread because Android does not allow
                        // network access on the main thread; finish and the toasts are called from
                        // this thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String result = HttpUtils.getRequest(url);
                                    if(result != null){
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);
                                            // A token response is treated as usable only if it
                                            // contains "unionid"; without it the user sees
                                            // "登录失败4".
                                            if(jsonObject.has("unionid")){
                                                String unionid = jsonObject.getString("unionid");
                                                String openid =  jsonObject.getString("openid");
                                                String access_token =  jsonObject.getString("access_token");
                                                // The profile request needs both the access token
                                                // and the openid taken from the token response.
                                                String urlUser = "https://api.weixin.qq.com/sns/userinfo?access_token="+access_token+"&openid="+openid;
                                                result = HttpUtils.getRequest(urlUser);
                                                if(result != null){

                                                    Log.d(TAG, result);
                                                    //将微信用户信息传到自己的服务器
                                                    Map<String,String> map=new HashMap<>();
                                                    // The whole profile JSON text is sent unchanged as
                                                    // the single form field "WXUser".
                                                    map.put("WXUser", result);
                                                    result=HttpUtils.postRequest("https://www.app-host.example/appLogin.php",map);
                                                    if(result!=""){
                                                        jsonObject = new JSONObject(result);

                                                        //登录结束
                                                        finish();

                                                        // The entry screen has already been finished before
                                                        // the server status is read, so every outcome below
                                                        // closes it. A status of "0" means the server
                                                        // refused the login; its message is shown and the
                                                        // thread stops.
                                                        if(jsonObject.has("status")){
                                                            String status =  jsonObject.getString("status");
                                                            String message =  jsonObject.getString("message");
                                                            if(status.equals("0")){
                                                                finish();
                                                                MyToast.showToast2(getApplicationContext(),message);
                                                                return;
                                                            }
                                                        }

                                                        // A "userid" in the server reply marks success, and
                                                        // "userkey" is expected to come with it.
                                                        if(jsonObject.has("userid")){
                                                            String userid =  jsonObject.getString("userid");
                                                            String userkey =  jsonObject.getString("userkey");

                                                            SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
                                                            SharedPreferences.Editor editor= sp.edit();
                                                            editor.putString("userid", userid);
                                                            editor.putString("unionid", unionid);
                                                            editor.putString("userkey", userkey);
                                                            // Login.onCreate reads this value, and any positive
                                                            // number pre-checks the agreement box.
                                                            editor.putLong("logintime", System.currentTimeMillis());//登录时间
                                                            // commit writes to disk before returning, so the
                                                            // stored values are saved before MainActivity is
                                                            // started.
                                                            editor.commit(); //切记别忘commit
                                                            //登录成功跳转到主页
                                                            Intent intent=new Intent();
                                                            intent.setClass(WXEntryActivity.this, MainActivity.class);
                                                            startActivity(intent);
                                                            // Login.loginActivity is the static reference set in
                                                            // Login.onCreate; finishing it removes the login
                                                            // screen from the back stack.
                                                            Login.loginActivity.finish();// 关闭登录界面
                                                        }
                                                        else{
                                                            // The server replied without a "userid", so the
                                                            // login is reported as "登录失败1".
                                                            finish();
                                                            MyToast.showToast2(getApplicationContext(),"登录失败1");
                                                        }

                                                    }
                                                }
                                                else{
                                                    // The userinfo request returned null, shown as
                                                    // "登录失败2".
                                                    finish();
                                                    MyToast.showToast2(getApplicationContext(),"登录失败2");
                                                }
                                            }
                                            else{
                                                finish();
                                                MyToast.showToast2(getApplicationContext(),"登录失败4");
                                            }
                                        } catch (JSONException e) {
                                            // A reply that cannot be parsed as JSON closes the
                                            // screen without a toast.
                                            e.printStackTrace();
                                            finish();
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any other error on the thread closes the screen and shows
                                    // "登录失败3".
                                    e.printStackTrace();
                                    finish();
                                    MyToast.showToast2(getApplicationContext(),"登录失败3");
                                }
                            }
                        }).start();
                        break;

                    case RETURN_MSG_TYPE_SHARE:
                        //分享成功
                        Log.d(TAG,"分享成功");
                        finish();
                        break;
                }
                break;
            // All four failure codes close the screen after logging whether a share or a login
            // failed; no message is shown to the user.
            case BaseResp.ErrCode.ERR_USER_CANCEL:
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_SENT_FAILED:
            case BaseResp.ErrCode.ERR_COMM:
                if(RETURN_MSG_TYPE_SHARE == baseResp.getType()) {
                    Log.d(TAG,"分享失败");
                }else {
                    Log.d(TAG,"登录失败");
                }
                finish();
                break;
        }
    }

}
