/*
 * Provides button handlers that call the WeChat SDK through one client registered in onCreate. The
 * handlers check whether WeChat is installed, send an auth request, share text, a mini program
 * card or a webpage to a chat, and post fixed sample data to the app server. Auth and share
 * replies arrive in WXEntryActivity, which runs the full login flow for an auth response. postData
 * is the only handler that does network work itself, on a background thread.
 */
package cn.net.dorvevan.name.wxapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.net.dorvevan.name.HttpUtils;
import cn.net.dorvevan.name.MyToast;
import cn.net.dorvevan.name.R;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class Weixin extends Activity {
    /**
     * Created and registered in onCreate, before any button can be pressed.
     */
    private IWXAPI api;
    private String TAG = "AppLog"; //打印日记使用
    public static Context context;

    private void regToWx(){
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        //将应用的appId注册到微信
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_weixin);

        regToWx();
    }

    public void wxInstalled(View view){
        Log.d(TAG, "微信注册。。。。");
        boolean isWeChatInstalled = api.isWXAppInstalled();
        if(isWeChatInstalled){
            Toast.makeText(getBaseContext(), "微信已经安装",Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(getBaseContext(), "还没有安装微信",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the same request as Login.wxLogin but without the agreement, install and network
     * checks; WXEntryActivity then runs the full login for the reply.
     */
    public void wxLogin(View view){
        Log.d(TAG, "微信登录开始。。。。");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
    }

    public void shareText(View view){

        Log.d(TAG, "分享文本。。。。");

        //初始化一个 WXTextObject 对象，填写分享的文本内容
        WXTextObject textObj = new WXTextObject();
        textObj.text = "text";
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = "text";

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Millisecond time is used as the request id, so two shares sent in the same millisecond
        // get the same id.
        req.transaction = String.valueOf(System.currentTimeMillis()); //transaction字段用于唯一标识一个请求
        req.message = msg;
        // WXSceneSession sends the message to a chat rather than to Moments or Favorites.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        //调用api接口，发送数据到微信
        api.sendReq(req);
    }

    public void shareImg(View view){
        Log.d(TAG, "分享图片。。。。");
    }

    public void shareMiniProgram(View view){
        Log.d(TAG, "分享小程序。。。。");
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = "https://www.app-host.example/tool.php"; // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName     = "YOUR_MINIPROGRAM_ID";     // 小程序原始id
        miniProgramObj.path         = "/pages/index/index";      //小程序页面路径
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title                   = "示例应用";                    // 小程序消息title
        msg.description             = "您的好友向您推荐示例应用";               // 小程序消息desc

        // The thumbnail is the logo drawable re-encoded as JPEG at quality 80, so its byte size
        // depends on that image; shareWeb builds its thumbnail the same way.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        msg.thumbData = baos.toByteArray();

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        //transaction字段用于唯一标识一个请求
        req.transaction = String.valueOf(System.currentTimeMillis());
        // 分享的消息内容
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        //调用api接口，发送数据到微信
        api.sendReq(req);
    }

    public void shareWeb(View view){
        Log.d(TAG, "分享网页。。。。");
        //初始化一个 WXWebpageObject 对象
        WXWebpageObject webpage = new WXWebpageObject();
        // Points at the same page as the mini program's webpageUrl.
        webpage.webpageUrl = "https://www.app-host.example/tool.php";
        //用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "示例应用";
        msg.description = "您的好友分享给您一个示例应用链接";
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        msg.thumbData = baos.toByteArray();
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis()); //transaction字段用于唯一标识一个请求
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        //调用api接口，发送数据到微信
        api.sendReq(req);
    }

    public void wxPay(View view){
    }

    public void postData(View view){
        Log.d(TAG, "向服务器发送数据......");

        Map<String,String> map=new HashMap<>();
        map.put("name","示例用户");
        // A fixed profile JSON text with escaped slashes, in the shape returned by the userinfo
        // endpoint, sent as the "data" field next to "name".
        String str = "{\"openid\":\"oEXAMPLEopenid000000000000000\",\"nickname\":\"示例用户111（测试）\",\"sex\":0,\"language\":\"\",\"city\":\"\",\"province\":\"\",\"country\":\"\",\"headimgurl\":\"https:\\/\\/thirdwx.qlogo.cn\\/mmopen\\/vi_32\\/EXAMPLEAVATAR\\/132\",\"privilege\":[],\"unionid\":\"oEXAMPLEunionid00000000000000\"}";
        map.put("data",str);

        // The POST runs off the main thread; the toasts are shown from this background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = HttpUtils.postRequest("https://www.app-host.example/app/post.php",map);
                    // A null result is neither logged nor reported to the user.
                    if(result!=null){
                        Log.d(TAG, result);
                        MyToast.showToast(getApplicationContext(),"发送成功");
                    }
                } catch (Exception e) {
                    // Any exception is logged and reported with a toast; its stack trace is not
                    // printed.
                    Log.d(TAG, "发送失败11");
                    MyToast.showToast(getApplicationContext(),"发送失败");
                }
            }
        }).start();

    }
}
