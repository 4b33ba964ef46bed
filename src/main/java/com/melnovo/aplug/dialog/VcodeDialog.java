/*
 * Second step of phone login. The user types the SMS verification code. Once six characters are
 * entered, the dialog posts the mobile and code to the login endpoint, stores the user through
 * UserManager as a non-developer and closes. A 60-second countdown keeps the resend label
 * unclickable. When the countdown ends, tapping the label repeats the SMS request built by
 * LoginDialog and starts a fresh countdown. The back button and outside taps cannot cancel the
 * dialog, and each dismiss notifies the static dismissListener.
 */
package com.melnovo.aplug.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

public class VcodeDialog extends Dialog {

    private TextView resendView;
    private TextView closeView;
    private EditText codeEdit;
    /**
     * Replaced by every startCountdown call, and dismiss cancels whichever timer is current. A
     * resend is only possible after the previous timer has finished.
     */
    private CountDownTimer countDownTimer;
    private String requestUrl;
    private String mobile;

    public VcodeDialog(@NonNull Context context, String requestUrl, String mobile) {
        super(context, 0);
        this.requestUrl = requestUrl;
        this.mobile = mobile;
        initViews();
    }

    /**
     * Static, so it is shared by all instances and stays set until someone replaces it.
     */
    public static DismissListener dismissListener;

    @Override
    public void dismiss() {
        super.dismiss();
        // Stops further ticks once the dialog is gone, so onTick no longer writes to a dismissed
        // view.
        countDownTimer.cancel();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }


    @Override
    public void show() {
        super.show();
        // The keyboard is requested after super.show, so the field belongs to a window that is
        // already showing.
        showKeyboard(codeEdit);
    }

    public interface DismissListener {
        void onDismiss();
    }

    private void addCodeWatcher() {
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onCodeChanged(s);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void initViews() {
        setContentView(R.layout.dialog_vcode);
        // Back presses and outside taps are ignored. Only the close view or a successful login
        // closes the dialog.
        setCancelable(false);
        resendView = findViewById(R.id.resendView);
        closeView = findViewById(R.id.closeView);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        codeEdit = findViewById(R.id.codeEdit);
        addCodeWatcher();
        startCountdown();
    }

    private void startCountdown() {
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division drops the remainder, so 59,400 ms left shows 59.
                resendView.setText((millisUntilFinished / 1000) + "秒之后");
            }

            @Override
            public void onFinish() {
                resendView.setClickable(true);
                resendView.setText("点击这里");
            }
        };
        countDownTimer.start();
        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiClient.getInstance().fetchStatus(requestUrl, new ResultCallback<Result>() {
                    @Override
                    public void onData(Result result) {
                        // The fresh countdown also makes the label unclickable again, through the
                        // last line of startCountdown.
                        startCountdown();
                    }
                });
            }
        });
        // setOnClickListener makes the view clickable again, so block resending afterwards
        resendView.setClickable(false);
    }


    // the verification code has six characters
    public void onCodeChanged(CharSequence charSequence) {
        // Runs on every change while the length is six or more. A seventh character, or an edit
        // that keeps six or more, sends another login request.
        if (charSequence.length() >= 6) {
            verifyCode(charSequence.toString());
        }
    }

    private void verifyCode(String vcode) {
        Params params = new Params();
        params.put("mobile", mobile);
        params.put("code", vcode);
        ApiClient.getInstance().fetchUserInfo(ApiUrls.loginUrl, params, new ResultCallback<Result<UserDao>>() {
            @Override
            public void onData(Result<UserDao> result) {
                UserDao user = result.getData();
                // Marks ordinary users, so the developer checks in DevelopFragment stay false for
                // them.
                user.setDev(false);
                UserManager.getUserManager().login(user);
                dismiss();
                ToastUtil.show(SpaceF.instance, "登陆成功");
            }
        });
    }

    public void showKeyboard(final EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // ALWAYS_VISIBLE asks the system to show the keyboard whenever this window gains focus.
        // showSoftInput below also asks for it directly.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }
}
