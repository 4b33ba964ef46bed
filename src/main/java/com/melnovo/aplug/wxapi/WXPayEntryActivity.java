/*
 * Receives a WeChat Pay result through the WeChat SDK and shows success or failure to the user.
 * The SDK's handleIntent runs in onCreate and onNewIntent and calls back onResp, which only
 * records the error code; onResume, which runs after both, turns that code into an image and text.
 * The confirm button refreshes the logged-in user's data from the server when a user is logged in,
 * and closes the screen in every outcome.
 */
package com.melnovo.aplug.wxapi;

import app.log.AppLogger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovo.aplug.BaseActivity;
import com.melnovo.aplug.R;
import com.melnovo.aplug.SpaceF;
import com.melnovo.aplug.user.UserManager;
import com.melnovo.http.ApiClient;
import com.melnovo.http.ApiUrls;
import com.melnovo.http.Params;
import com.melnovo.http.Result;
import com.melnovo.http.ResultCallback;
import com.melnovo.http.dao.UserDao;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI api;
    private ImageView resultImage;
    private TextView resultText;
    private TextView confirmButton;
    /**
     * -1 is the value until a response arrives, so the screen shows failure if no result was
     * delivered.
     */
    private int errCode = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aplug_wxpay_entry);
        api = WXAPIFactory.createWXAPI(this, SpaceF.APP_ID);
        // Runs before the views are looked up, so onResp must not touch views; it only stores the
        // code.
        api.handleIntent(getIntent(), this);
        resultImage = findViewById(R.id.pay_result_image);
        resultText = findViewById(R.id.pay_result_text);
        confirmButton = findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLoginAndFinish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest payment result.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        AppLogger.debug("MicroMsg.SDKSample.WXPayEntryActivity", "onPayFinish, errCode = " + resp.errCode);
        errCode = resp.errCode;
        AppLogger.info("back" + resp.errStr);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In the WeChat SDK, 0 means success; any other value, including the initial -1, shows
        // failure with the code appended.
        if (errCode == 0) {
            resultImage.setImageResource(R.mipmap.pay_success);
            resultText.setText("支付成功");
        } else {
            resultImage.setImageResource(R.mipmap.pay_failure);
            resultText.setText("支付失败" + errCode);
        }
    }

    /**
     * Every branch ends in finish, including a failed refresh, so the screen never stays open
     * after confirm.
     */
    private void checkLoginAndFinish() {
        if (UserManager.getUserManager().isLogin()) {
            Params params = new Params<>();
            params.put("token", UserManager.getUserManager().getUserDao().getToken());
            ApiClient.getInstance().fetchUserInfo(ApiUrls.userInfoUrl, params, new ResultCallback<Result<UserDao>>() {
                @Override
                public void onData(Result<UserDao> userDaoResult) {
                    // Stores the refreshed user data before closing, so later screens see
                    // up-to-date account status.
                    UserManager.getUserManager().login(userDaoResult.getData());
                    finish();
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    finish();
                }
            });
        } else {
            finish();
        }
    }

}
