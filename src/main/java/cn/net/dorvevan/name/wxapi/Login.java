/*
 * Runs the sign-in screen: the user must agree to the service and privacy terms before either
 * WeChat login or mobile login can start. onCreate reads "logintime" from the "data" preferences
 * to pre-check the agreement box, then shows a terms dialog whose two titles are tappable links.
 * wxLogin registers the WeChat client, checks that WeChat is installed and the network is
 * available, shows the loading dialog and sends an auth request. The reply is handled by
 * WXEntryActivity, which finishes this screen through the static loginActivity; onResume hides the
 * loading dialog whenever the user returns here.
 */
package cn.net.dorvevan.name.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import cn.net.dorvevan.name.AlertDialogUtils;
import cn.net.dorvevan.name.Loading;
import cn.net.dorvevan.name.MyToast;
import cn.net.dorvevan.name.NetworkUtil;
import cn.net.dorvevan.name.R;
import cn.net.dorvevan.name.SecondaryActivity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class Login extends Activity {
    /**
     * Created only by regToWx, which runs at the start of wxLogin, so it stays null until the
     * first WeChat login tap gets past the agreement check.
     */
    private IWXAPI api;
    private Loading loading;
    private String TAG = "AppLog"; //打印日记使用
    public static Context context;
    private CheckBox agreeCheckBox;
    /**
     * Assigned in onCreate and read by WXEntryActivity after a successful login, so that it can
     * close this screen from another activity.
     */
    public static Activity loginActivity; //微信回调页面使用

    /**
     * Creates a new client and registers the app id each time it is called; wxLogin calls it on
     * every tap, so the install check and sendReq always use a registered client.
     */
    private void regToWx(){
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        //将应用的appId注册到微信
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        agreeCheckBox = findViewById(R.id.checkBox);
        loading = new Loading(this,R.style.LoadingDialog);
        // Set early in onCreate so the static reference points at the current instance before any
        // login can complete.
        loginActivity = this;

        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        // WXEntryActivity writes System.currentTimeMillis() here after a successful login, and the
        // default 0 means no login was ever stored, so any positive value counts as an earlier
        // login.
        long logintime = sp.getLong("logintime", 0);//读取数据

        if(logintime>0L){    // 曾经登录过
            // Both selected and checked are set; wxLogin and mobileLogin test only isChecked().
            agreeCheckBox.setSelected(true);
            agreeCheckBox.setChecked(true);
        }

        String checkSpannable = "欢迎您使用本应用，我们根据相关法律制定了用户《服务条款》和《隐私协议》，请您在点击同意之前仔细阅读，并充分理解相关条款。我们将严格按照上述协议为您提供服务，保护您的信息安全。";
        SpannableStringBuilder ssb = new SpannableStringBuilder(checkSpannable);

        // Both spans open the same pages as the showAgree buttons, so tapping a title in the
        // dialog and tapping a button behave the same way.
        ClickableSpan clickSpanOne = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goService();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#3072F6"));
                //不显示下划线
                ds.setUnderlineText(false);
            }
        };
        ClickableSpan clickSpanTwo = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                goPrivacy();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#3072F6"));
                //不显示下划线
                ds.setUnderlineText(false);
            }
        };
        // The offsets are char indexes into checkSpannable with the end excluded: 22..27 is 《服务条款》
        // including its brackets and 29..34 is 《隐私协议》, with 和 at 28 left plain. Any edit to the
        // text before these titles means both ranges must be counted again.
        ssb.setSpan(clickSpanOne, 22, 28, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(clickSpanTwo, 29, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialogUtils dialogUtils = AlertDialogUtils.getInstance();
        // The dialog appears on every creation of this screen, even after an earlier login. Its
        // buttons only set the checkbox, so declining leaves the user here with the box cleared.
        AlertDialogUtils.showConfirmDialog(this, 2,"服务条款和隐私协议提示",ssb);
        dialogUtils.setOnDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onPositiveButtonClick(AlertDialog dialog) {
                agreeCheckBox.setChecked(true);
                dialog.dismiss();
            }

            @Override
            public void onNegativeButtonClick(AlertDialog dialog) {
                agreeCheckBox.setChecked(false);
                dialog.dismiss();
            }
        });


    }

    /**
     * Checks run in a fixed order: agreement, client registration, WeChat installed, network. Only
     * after all of them pass is the loading dialog shown and the request sent. The login result
     * never comes back to this method; it arrives in WXEntryActivity.onResp.
     */
    public void wxLogin(View view){

        if(!agreeCheckBox.isChecked()){
            MyToast.showToast2(getApplicationContext(),"请阅读并同意服务协议");
            return;
        }

        regToWx();

        boolean isWeChatInstalled = api.isWXAppInstalled(); //判断微信是否安装
        if(isWeChatInstalled){

            // 判断网络是否可用
            if(!NetworkUtil.isNetworkAvailable(this)){
                MyToast.showToast2(getApplicationContext(),"网络不可用，请检查网络");
                return;
            }else {
                // The loading dialog stays up while the user is in WeChat; onResume dismisses it
                // when this screen comes back to the front.
                loading.show();
            }

            Log.d(TAG, "微信登录开始。。。。");
            SendAuth.Req req = new SendAuth.Req();
            // The user-info scope is what later lets WXEntryActivity call the userinfo endpoint
            // with the returned access token.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            api.sendReq(req);

        }else{
            Toast.makeText(getBaseContext(), "您还没有安装微信,请先安装微信",Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Uses the same agreement gate as wxLogin, then opens SecondaryActivity with the mobile login
     * page passed in the "url" extra.
     */
    public void mobileLogin(View view){

        if(!agreeCheckBox.isChecked()){
            MyToast.showToast2(getApplicationContext(),"请阅读并同意服务协议");
            return;
        }

        //跳转到其他页面并显示
        Intent intent=new Intent();
        intent.setClass(this, SecondaryActivity.class);
        String url = "https://www.app-host.example/app/mobileLogin.php";
        intent.putExtra("url",url);//传值url
        startActivity(intent);

    }

    public void showAgree1(View view){
        goService();
    }

    public void showAgree2(View view){
        goPrivacy();
    }

    // 服务条款
    public void goService(){
        //跳转到其他页面并显示
        Intent intent=new Intent();
        // Like goPrivacy and mobileLogin, this hands SecondaryActivity a page address through the
        // "url" extra; only the address differs.
        intent.setClass(this, SecondaryActivity.class);
        String url = "https://www.app-host.example/app/service.php";
        intent.putExtra("url",url);//传值url
        startActivity(intent);
    }
    // 隐私协议
    public void goPrivacy(){
        //跳转到其他页面并显示
        Intent intent=new Intent();
        intent.setClass(this, SecondaryActivity.class);
        String url = "https://www.app-host.example/app/privacy.php";
        intent.putExtra("url",url);//传值url
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on first display, when the loading dialog has never been shown.
        loading.dismiss();
    }
}
