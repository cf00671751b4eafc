/*
 * Constants for the WeChat integration: WeixinApi uses only the app id, to register and fill pay
 * requests, while the secret, scope and state serve login steps elsewhere.
 */
package cn.net.dorvevan.name.wxapi;

public class WxData {
    /* 微信登录 entry运行于包名.wxapi下 */
    // 微信开放平台审核通过的应用APPID(必须为已申请并获得身份认证审核通过的应用appID)
    public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    // 微信开放平台审核通过的应用APPSECRET(必须为已申请并获得身份认证审核通过的应用appsecret)
    public static final String APP_SECRET = "YOUR_APP_SECRET";
    // 应用授权作用域（获取用户个人信息则填写snsapi_userinfo）
    public static final String SCOPE = "snsapi_userinfo";
    // 用于保持请求和回调的状态，授权请求后原样带回给第三方（建议填写随机字符串）
    public static final String STATE = "wechat_sdk_demo_test_star";

}
