/*
 * Developer login dialog. When the button is tapped, it sends the trimmed name and password to the
 * developer login endpoint. On a data response it marks the returned user as a developer, stores
 * the user through UserManager and closes itself. DevelopFragment attaches an OnDismissListener to
 * this dialog so that it can refresh its greeting after the dialog closes.
 */
package com.melnovo.aplug.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melnovo.aplug.R;
import com.melnovo.aplug.SpaceF;
import com.melnovo.aplug.user.UserManager;
import com.melnovo.aplug.view.ToastUtil;
import com.melnovo.http.ApiClient;
import com.melnovo.http.ApiUrls;
import com.melnovo.http.Params;
import com.melnovo.http.Result;
import com.melnovo.http.ResultCallback;
import com.melnovo.http.dao.UserDao;

public class DevLoginDialog extends Dialog {


    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView loginButton;

    public DevLoginDialog(@NonNull Context context) {
        // A theme id of 0 makes Dialog fall back to the context's default dialog theme.
        super(context, 0);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_dev_login);
        accountEdit = findViewById(R.id.accountEdit);
        passwordEdit = findViewById(R.id.passwordEdit);
        loginButton = findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        });
    }


    @Override
    public void dismiss() {
        super.dismiss();

    }

    private void doLogin() {
        String url = ApiUrls.devLoginUrl;
        Params params = new Params();
        // Both fields are trimmed, so leading and trailing spaces never reach the server. Empty
        // fields are still sent.
        params.put("name", accountEdit.getText().toString().trim());
        params.put("pwd", passwordEdit.getText().toString().trim());
        ApiClient.getInstance().fetchUserInfo(url, params, new ResultCallback<Result<UserDao>>() {
            @Override
            public void onData(Result<UserDao> result) {
                UserDao user = result.getData();
                // This flag is what later makes DevelopFragment show the developer greeting and
                // the account dialog instead of this login dialog.
                user.setDev(true);
                UserManager.getUserManager().login(user);
                dismiss();
                ToastUtil.show(SpaceF.instance, "开发者登录成功");
            }
        });
    }

}
