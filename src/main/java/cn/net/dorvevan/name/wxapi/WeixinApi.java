/*
 * Wraps one IWXAPI handle, which the constructor creates and registers with the app id from
 * WxData. Each public method turns its arguments into one SDK request and passes it to sendReq: a
 * message to a chat or to Moments, a mini-program launch, a customer-service chat, or a payment.
 * The share methods build a WXMediaMessage, encode any bitmap as JPEG bytes and tag the request
 * with the current time in milliseconds. No method reads the value sendReq returns. Every method
 * uses the api field, so each call depends on the constructor having run.
 */
package cn.net.dorvevan.name.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import cn.net.dorvevan.name.ImageUtils;
import cn.net.dorvevan.name.MyToast;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WeixinApi {
    /** The Context this instance was made with. */
    public Context context;
    private String TAG = "Redstar";
    private IWXAPI api;


    public WeixinApi(Context context) {
        this.context = context;
        // The final true asks the SDK to check the app signature, and registerApp runs before any
        // method can call sendReq.
        api = WXAPIFactory.createWXAPI(context, WxData.WEIXIN_APP_ID, true);
        api.registerApp(WxData.WEIXIN_APP_ID);

        // 判断是否安装微信
        if (!api.isWXAppInstalled()) {
            // Only a toast is shown, and construction still finishes with api already set, so
            // later calls still reach sendReq.
            MyToast.showToast(context, "微信尚未安装，请先安装微信");
            return;
        }
    }

    /*
     * 分享小程序链接
     * @para1 标题
     * @para2 描述
     * @para3 链接路径
     * @para4 预览图像
     * @para5 小程序id
     * */
    public void shareMiniProgram(String title, String description, String url, Bitmap thumbBmp, String miniprogramID ){
        // Percent-encoding keeps the url's own ? and = from splitting the page query, so "a?b=1"
        // becomes "a%3Fb%3D1" after "url=".
        String URLpath = Uri.encode(url);
        // The thumbnail is cropped but not scaled here, then compressed below at JPEG quality 70,
        // unlike shareWeb's 300 and 50.
        Bitmap bmp = ImageUtils.cropBitmap(thumbBmp);
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = url; // 兼容低版本的网页链接
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = miniprogramID;     // 小程序原始id
        miniProgramObj.path = "/pages/show/index?url="+URLpath;            //小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;                    // 小程序消息title
        msg.description = description;               // 小程序消息desc
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        msg.thumbData = baos.toByteArray();

        // 发送请求
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Millisecond timestamp as transaction tag; two requests in the same millisecond get the
        // same tag.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Mini-program cards always go to a single chat, with no caller choice of scene.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);
    }

    /*
     * 分享网页
     * @para1 分享到 1:好友 其他:朋友圈
     * @para2 标题
     * @para3 描述
     * @para4 链接路径
     * @para5 预览图像
     * */
    public void shareWeb( int shareTo, String title, String description, final String url, Bitmap thumbBmp){
        Bitmap bmp = ImageUtils.cropBitmap(thumbBmp);
        // The thumbnail is cropped, then scaled with 300 and compressed below at quality 50.
        bmp = ImageUtils.scaleBitmap(bmp, 300);

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;       // 兼容低版本的网页链接
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;                    // 小程序消息title
        msg.description = description;               // 小程序消息desc
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        msg.thumbData = baos.toByteArray();

        // 发送请求
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Only 1 selects a chat; any other value, such as 0 or 2, posts to Moments.
        req.scene = (shareTo == 1) ? SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;

        api.sendReq(req);
    }

    // 分享文字
    public void shareText(String string){
        // 初始化一个 WXTextObject 对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = string;

        // 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        // The same string serves as both the text body and the message description.
        msg.description = string;

        // 构造一个 Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);
    }

    public void sharePicture(Bitmap bitmap, int shareTo){
        Log.d(TAG, "sssssssssssssssssssssss");
        WXImageObject imageObject = new WXImageObject();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole bitmap, neither cropped nor scaled, goes in as imageData at quality 70, so a
        // large image gives a large payload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        imageObject.imageData = baos.toByteArray();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;

        // 构造一个 Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = (shareTo == 1) ? SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;

        api.sendReq(req);
    }

    /*
     * 在线客服
     * @para1 客服id
     *
     * */
    public void service(String kfid){
        // The request is sent only when the installed app's API level is strictly above this
        // constant; otherwise the call does nothing and shows no message.
        if(api.getWXAppSupportAPI() > Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT)
        {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = "YOUR_CORP_ID";
            // kfid is appended to the fixed path as given, without encoding.
            req.url = "https://work.weixin.qq.com/kfid/"+kfid;
            api.sendReq(req);
        }
    }

    /*
     * 发起请求打开小程序
     * @
     * @para1 小程序id
     * */

    public void launchMini(String username, String path){
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = username; // 填小程序原始id
        req.path = path;                  // 填小程序页面路径,如需跳转到某一个请求页面，用\？分隔参数，例: "/demo/detail/detail.html?id=123"
        // Always opens the release version, whatever mini program is named.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }

    /*
     * 支付
     * */

    public void pay(String prepayId, String partnerId, String nonceStr, String timeStamp, String sign) {

        PayReq request = new PayReq();
        request.appId = WxData.WEIXIN_APP_ID;
        request.prepayId = prepayId;
        request.partnerId = partnerId;
        request.nonceStr = nonceStr;
        // Only appId and this fixed package value are set here; every other field is copied from
        // the caller unchanged.
        request.packageValue = "Sign=WXPay";
        request.timeStamp = timeStamp;
        request.sign = sign;
        api.sendReq(request);
    }

}
