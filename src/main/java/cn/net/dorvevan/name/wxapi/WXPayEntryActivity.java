/*
 * Receives WeChat payment callbacks through the same handleIntent path as WXEntryActivity and
 * shows a toast on failure. On a successful payment it sets SecondaryActivity.payResult to 1, then
 * always closes itself.
 */
package cn.net.dorvevan.name.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cn.net.dorvevan.name.MyToast;
import cn.net.dorvevan.name.SecondaryActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI WXapi;
    private Handler handler;
    private String TAG = "AppLog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "WXPayEntry运行了.....");

        WXapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        WXapi.handleIntent(getIntent(),this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WXapi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Applies only to responses that are not payments and that neither succeeded nor were
        // cancelled; payment responses get their toast below, so none is shown twice.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK && resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL && resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) { // 微信支付的失败在下面提示
            MyToast.showToast2(this, " 支付失败");
        }
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {  // 微信支付
            if(resp.errCode == BaseResp.ErrCode.ERR_OK){        //支付成功
                Log.d(TAG, "支付成功");
                // This static flag is set to 1 only here and is never reset in this class.
                SecondaryActivity.payResult = 1;
            }else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){  // 取消
                Log.d(TAG, "支付取消");
                // A cancelled payment shows the same failure toast as a failed one.
                MyToast.showToast2(this, " 支付失败");
            }else {
                Log.d(TAG, "支付失败");
                MyToast.showToast2(this, " 支付失败");
            }
        }
        finish();
    }
}
