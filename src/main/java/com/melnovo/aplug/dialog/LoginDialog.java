/*
 * First step of phone login. The dialog shows a captcha image, and the login button sends the
 * typed mobile number and captcha to the SMS code endpoint. On a data response it opens
 * VcodeDialog with the same request URL and the mobile number, then closes itself. VcodeDialog
 * later reuses that URL to resend the SMS.
 */
package com.melnovo.aplug.dialog;

import app.log.AppLogger;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melnovo.aplug.R;
import com.melnovo.http.ApiClient;
import com.melnovo.http.ApiUrls;
import com.melnovo.http.Result;
import com.melnovo.http.ResultCallback;
import com.bumptech.glide.Glide;

import java.util.UUID;

public class LoginDialog extends Dialog {


    private EditText mobileEdit;
    private EditText codeEdit;
    private ImageView captchaImage;
    private TextView loginButton;

    public LoginDialog(@NonNull Context context) {
        super(context, 0);
        initViews(context);
    }

    private void initViews(Context context) {
        setContentView(R.layout.dialog_login);
        mobileEdit = findViewById(R.id.accountEdit);
        // In this layout, accountEdit holds the mobile number and passwordEdit holds the captcha
        // text.
        codeEdit = findViewById(R.id.passwordEdit);
        captchaImage = findViewById(R.id.captchaImage);
        loginButton = findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitLogin();
            }
        });

        // A random UUID query parameter makes every captcha URL unique, so Glide's cache cannot
        // serve an old image. Tapping the image reloads it the same way.
        Glide.with(context).load(ApiUrls.getCodeUrl + "?v=" + UUID.randomUUID()).into(captchaImage);
        AppLogger.info(ApiUrls.getCodeUrl);
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Glide.with(getContext()).load(ApiUrls.getCodeUrl + "?v=" + UUID.randomUUID()).into(captchaImage);
            }
        });
    }


    private void submitLogin() {
        // This whole URL, including mobile and captcha, is what VcodeDialog repeats when the user
        // asks for a resend.
        String url = ApiUrls.smsCodeUrl + "?mobile=" + mobileEdit.getText().toString().trim() + "&code=" + codeEdit.getText().toString().trim();
        ApiClient.getInstance().fetchStatus(url, new ResultCallback<Result>() {
            @Override
            public void onData(Result result) {
                new VcodeDialog(getContext(), url, mobileEdit.getText().toString().trim()).show();
                dismiss();
            }
        });
    }

}
