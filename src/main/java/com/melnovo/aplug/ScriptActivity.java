/*
 * Shows one script's details and controls access to it by card. The launching screen sets the
 * static script and game fields before start, and onCreate finishes at once when script is null.
 * onCreate fills the header, the description and a grid of prices. onResume then either re-checks
 * a card number saved under the script id or reloads the script from the server. verifyCard,
 * loadScript and the download callback all steer the UI the same way: they show one of runLayout
 * and payLayout and hide the other. Tapping a price leads through login and a pay-type choice to a
 * WeChat payment request built from the server's order.
 */
package com.melnovo.aplug;

import app.log.AppLogger;
import app.util.AppInfo;
import app.blur.BlurTransformation;
import app.blur.RoundedCornersTransformation;
import app.plugin.ScriptDownloader;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.melnovo.aplug.adapter.CardTypeAdapter;
import com.melnovo.aplug.dialog.LoginDialog;
import com.melnovo.aplug.dialog.PayChooseDialog;
import com.melnovo.aplug.user.UserManager;
import com.melnovo.http.ApiClient;
import com.melnovo.http.ApiUrls;
import com.melnovo.http.Params;
import com.melnovo.http.Result;
import com.melnovo.http.ResultCallback;
import com.melnovo.http.dao.Card;
import com.melnovo.http.dao.CardType;
import com.melnovo.http.dao.Game;
import com.melnovo.http.dao.MakeUserVipOrder;
import com.melnovo.http.dao.Script;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScriptActivity extends BaseActivity {
    private ImageButton backButton;
    private GridView cardGrid;
    private Button submitButton;
    private EditText cardInput;
    private TextView statusText;
    private SharedPreferences prefs;
    private LinearLayout qqLayout;
    public static String appId;
    private ImageView iconImage;
    private ImageView bgImage;
    private TextView authorText;
    private View payLayout;
    private View runLayout;
    private CardTypeAdapter cardAdapter;
    private WebView desWebView;
    /**
     * Input for the whole screen, set by the caller. It is static, so it outlives the activity and
     * is shared by every instance, and loadScript replaces it with the server's copy.
     */
    public static Script script;
    public static Game game;
    public static String action;
    private TextView hotNumText;
    private TextView nameText;
    private TextView qqText;
    private TextView descText;
    private TextView runText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened before the null check because onResume reads it through checkSavedCard. Its keys
        // are script ids and its values are card numbers.
        prefs = getSharedPreferences("c", Context.MODE_PRIVATE);
        // Without a script there is nothing to show, so the activity finishes before
        // setContentView and no view is touched.
        if (script == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_script_info2);

        iconImage = findViewById(R.id.im_icon);
        submitButton = findViewById(R.id.btn_submit);
        cardInput = findViewById(R.id.et_code);
        statusText = findViewById(R.id.tv_msg);
        payLayout = findViewById(R.id.part_pay);
        runLayout = findViewById(R.id.part_run);
        cardGrid = findViewById(R.id.lv_card);
        backButton = findViewById(R.id.action_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bgImage = findViewById(R.id.game_bg);
        // With a game, its image is loaded twice: rounded into game_bg and blurred into im_icon.
        // Without one, the bundled bg_icon gets the same two treatments.
        if (game != null) {
            Glide.with(this).load(game.getImg()).apply(new RequestOptions().transform(new RoundedCornersTransformation(10))).into(bgImage);
            Glide.with(this).load(game.getImg()).apply(new RequestOptions().transform(new BlurTransformation(this))).into(iconImage);
        } else {
            Glide.with(this).load(R.mipmap.bg_icon).apply(new RequestOptions().transform(new RoundedCornersTransformation(10))).into(bgImage);
            Glide.with(this).load(R.mipmap.bg_icon).apply(new RequestOptions().transform(new BlurTransformation(this))).into(iconImage);
        }

        hotNumText = findViewById(R.id.tv_hotnum);
        // Concatenating with an empty string turns the count into a String for setText.
        hotNumText.setText("" + ScriptActivity.script.getHot_num());
        nameText = findViewById(R.id.top_name);
        nameText.setText(ScriptActivity.script.getName());
        authorText = findViewById(R.id.tv_subtilte);
        authorText.setText(ScriptActivity.script.getAuth());
        qqText = findViewById(R.id.tv_qq);
        qqText.setText(ScriptActivity.script.getQq() + " >>");
        descText = findViewById(R.id.tv_desc);
        if (script != null) {

            if (script.getDesc() != null) {
                Log.i("html>", script.getDesc());
                // The description is HTML and is rendered as styled text; a null description
                // leaves the view as laid out.
                descText.setText(Html.fromHtml(script.getDesc()));
            }
        }
        runText = findViewById(R.id.tv_run);
        qqLayout = findViewById(R.id.part_qq);
        qqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The QQ number goes to the clipboard first, so the user has it even when the chat
                // link below cannot be opened.
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(script.getQq());
                Toast.makeText(ScriptActivity.this, "复制QQ成功", Toast.LENGTH_LONG).show();
                // startActivity throws when no installed app handles the mqqwpa scheme, and the
                // catch turns that into a toast asking the user to install QQ.
                try {
                    String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + script.getQq();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ScriptActivity.this, "您还没有安装QQ，请先安装软件", Toast.LENGTH_SHORT).show();
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The typed card number is trimmed, and this screen always passes an empty gid.
                verifyCard("", script.getId(), cardInput.getText().toString().trim());
            }
        });

        runText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success the run label changes to the run text; on failure the screen falls
                // back to the pay section.
                ScriptDownloader.getInstance().download(script, ScriptActivity.this, new ScriptDownloader.ResultCallback() {
                    @Override
                    public void onResult(boolean success, String msg) {
                        if (success) {
                            runText.setText("运行");
                        } else {
                            runLayout.setVisibility(View.GONE);
                            payLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });


            }
        });

        // One CardType is built per sold card, in the order day (1), month (2), year (3),
        // permanent (4). A price of exactly "0.00" means that card is not sold. For example, day
        // 3.00, month 0.00, year 30.00 and permanent 0.00 give two entries, with types 1 and 3.
        List<CardType> cardTypes = new ArrayList<>();

        String msgText = "";
        int size = 0;
        // This only sets the status label. Free scripts still go through the price checks below,
        // which add nothing when every price is "0.00".
        if (script.getIs_free() == 1) {
            statusText.setText("免费脚本");
        }
        if (!script.getAmount_day().equals("0.00")) {
            msgText += "日卡:" + script.getAmount_day() + "   ";
            size = 1;
            cardTypes.add(new CardType("日卡", script.getAmount_day(), 1));
        }

        if (!script.getAmount_month().equals("0.00")) {
            msgText += "月卡:" + script.getAmount_month() + "   ";
            size++;
            cardTypes.add(new CardType("月卡", script.getAmount_month(), 2));
        }

        if (!script.getAmount_year().equals("0.00")) {
            // size counts the prices added so far, so a break goes before the third price. With
            // day and month set, size is 2 and the year price starts a new line.
            if (size == 2)
                msgText += "\r\n";
            size++;
            msgText += "年卡:" + script.getAmount_year() + "   ";
            cardTypes.add(new CardType("年卡", script.getAmount_year(), 3));
        }

        if (!script.getAmount_all().equals("0.00")) {
            // The permanent price starts a new line only when exactly two prices come before it.
            // With day, month and year all present, size is 3 and no break is added.
            if (size == 2)
                msgText += "\r\n";
            msgText += "永久卡:" + script.getAmount_all() + "   ";

            cardTypes.add(new CardType("永久卡", script.getAmount_all(), 4));
        }

        // The column count equals the number of cards offered, so all offers sit in one row.
        cardGrid.setNumColumns(cardTypes.size());
        cardAdapter = new CardTypeAdapter(this, cardTypes);
        cardGrid.setAdapter(cardAdapter);
        cardGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {


                // The tapped position indexes the CardType list built above, whose type code later
                // goes into the order.
                showPayChooser(cardAdapter.getCardType(position));
            }
        });
        initWebView();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // This runs every time the activity returns to the foreground, for example after the
        // payment app, so access is checked again each time.
        checkSavedCard();

    }

    private String getScriptId() {
        return script.getId();
    }

    // Re-checks a previously saved card number for paid scripts, otherwise reloads the script info
    private void checkSavedCard() {
        Log.i("onResume", "onRes");
        // An empty default means no card number has been saved for this script.
        String number = prefs.getString(getScriptId(), "");
        // Free scripts never verify a saved card. Free scripts, and paid scripts with nothing
        // saved, reload the script info instead, and its is_free flag picks the visible section.
        if (script.getIs_free() != 1 && number.length() > 0) {
            cardInput.setText(number);
            verifyCard("", script.getId(), number);
        } else {
            loadScript(script.getId());
        }
    }


    /**
     * Sets up the description WebView. It loads desurl only when is_open is 1 and desurl is
     * non-empty; otherwise the WebView stays blank.
     */
    private void initWebView() {
        desWebView = findViewById(R.id.des_web);
        desWebView.getSettings().setDomStorageEnabled(true);
        desWebView.getSettings().setDatabaseEnabled(true);
        desWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        desWebView.getSettings().setAllowFileAccess(true);
        desWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        desWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Cache, history and form data are cleared on every setup, so the description page always
        // loads fresh.
        desWebView.clearCache(true);
        desWebView.clearHistory();
        desWebView.clearFormData();
        desWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings webSettings = desWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // Audio and video on the page start only after the user taps them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP content, such as images.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        desWebView.setWebViewClient(webViewClient);
        desWebView.setWebChromeClient(webChromeClient);
        if (script.getIs_open() == 1 && script.getDesurl() != null && script.getDesurl().length() > 0) {
            desWebView.loadUrl(script.getDesurl());
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onLoadResource(WebView webView, String url) {
            super.onLoadResource(webView, url);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // The default handling cancels the load on certificate errors
            super.onReceivedSslError(webView, sslErrorHandler, sslError);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The decoded form is used only for the scheme test. Any link that is not http or
            // https is dropped by returning true. Web links load the undecoded url in this same
            // WebView rather than in a separate browser.
            String decodedUrl = URLDecoder.decode(url);
            if (!decodedUrl.startsWith("http:") && !decodedUrl.startsWith("https:")) {
                return true;
            }
            webView.loadUrl(url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String url = webResourceRequest.getUrl().toString();
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    webView.loadUrl(url);
                }
            } else {
                webView.loadUrl(webResourceRequest.toString());
            }
            return true;
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
            super.onShowCustomView(view, customViewCallback);
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
        }
    };


    /**
     * Users who are not logged in get the login dialog and must tap a price again afterwards.
     * Logged-in users pick a payment method, and that choice leads to createVipOrder.
     */
    public void showPayChooser(CardType type) {
        if (!UserManager.getUserManager().isLogin()) {

            LoginDialog loginDialog = new LoginDialog(ScriptActivity.this);
            loginDialog.show();
            return;
        }

        new PayChooseDialog(this).showFor(script, type, new PayChooseDialog.PaySelectListener() {
            @Override
            public void onSelected(int payType) {

                createVipOrder(type, payType);
            }
        });
    }

    /**
     * Sends the user token, the script id, the card type code (1 to 4) and the chosen pay type to
     * the order endpoint. The reply carries the fields of a WeChat pay request.
     */
    private void createVipOrder(CardType type, int payType) {
        Params params = new Params();

        params.put("token", UserManager.getUserManager().getUserDao().getToken());
        params.put("applyId", "" + script.getId());
        params.put("type", "" + type.getType());
        params.put("payType", "" + payType);


        ApiClient.getInstance().createVipOrder(ApiUrls.vipOrderUrl, params, new ResultCallback<Result<MakeUserVipOrder>>() {
            @Override
            public void onData(Result<MakeUserVipOrder> tResult) {
                AppLogger.info("订单成功 " + new Gson().toJson(tResult.getData()));


                MakeUserVipOrder order = tResult.getData();

                // The order fields are copied into a WeChat PayReq. timeStamp is converted to a
                // string, and packageValue is the fixed value the SDK uses for app payments.
                PayReq payReq = new PayReq();
                payReq.appId = order.getAppid();
                payReq.partnerId = order.getPartnerid();
                payReq.prepayId = order.getPrepayid();
                payReq.packageValue = "Sign=WXPay";
                payReq.nonceStr = order.getNoncestr();
                payReq.timeStamp = "" + order.getTimestamp();
                payReq.sign = order.getSign();
                AppLogger.info(payReq.sign + "?" + order.getAppid());
                // The request is sent through the API object held by SpaceF.instance. The payment
                // result does not come back here; access is checked again in onResume when the
                // user returns.
                SpaceF.instance.getApi().sendReq(payReq);
            }
        });

    }


    /**
     * Fetches the script by id, with line set to 1. When the reply has code 1 and a non-empty
     * list, the first entry replaces the static script and its is_free flag chooses the run or pay
     * section. Any other code, or an empty list, leaves the UI as it is.
     */
    public void loadScript(String id) {

        AppLogger.info("getScript:");

        HashMap<String, String> params = new HashMap<>();
        params.put("appid", id);
        params.put("line", "1");
        ApiClient.getInstance().fetchScripts(ApiUrls.applyUrl, params, new ResultCallback<Result<List<Script>>>() {
            @Override
            public void onData(Result<List<Script>> cardResult) {
                if (cardResult.getCode() == 1) {

                    if (cardResult.getData().size() > 0) {
                        script = cardResult.getData().get(0);
                        if (script.getIs_free() == 1) {
                            runLayout.setVisibility(View.VISIBLE);
                            payLayout.setVisibility(View.GONE);
                        } else {
                            runLayout.setVisibility(View.GONE);
                            payLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

        });
    }

    /**
     * Checks a card number against this script and the device uuid. On code 1 it saves the number,
     * shows the card type and expiry, and shows the run section only when status is 1. An expired
     * card, any other code or a request error all show the pay section.
     */
    public void verifyCard(String gid, String id, String code) {

        HashMap<String, String> params = new HashMap<>();
        params.put("gid", gid);
        params.put("apply_id", id);
        params.put("number", code);
        params.put("uuid", AppInfo.getUuid(this));
        ApiClient.getInstance().fetchCard(ApiUrls.cardUrl, params, new ResultCallback<Result<Card>>() {
            @Override
            public void onData(Result<Card> cardResult) {
                if (cardResult.getCode() == 1) {
                    statusText.setText(getCardTypeName(cardResult.getData().getType()) + " : " + cardResult.getData().getExpire());
                    SharedPreferences.Editor editor = prefs.edit();
                    // This stores the text currently in the input box, not the code argument.
                    // checkSavedCard copies the saved number into the box before verifying, so the
                    // two match on that path.
                    editor.putString(getScriptId(), cardInput.getText().toString().trim());
                    editor.commit();

                    // The same script id and number pair is also written to the text file on
                    // external storage.
                    saveKeyValue(script.getId(), cardInput.getText().toString().trim());

                    if (cardResult.getData().getStatus() == 1) {
                        runLayout.setVisibility(View.VISIBLE);
                        payLayout.setVisibility(View.GONE);

                    } else {
                        Toast toast = Toast.makeText(ScriptActivity.this, "卡过期:" + cardResult.getData().getExpire(), Toast.LENGTH_SHORT);
                        toast.show();
                        runLayout.setVisibility(View.GONE);
                        payLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast toast = Toast.makeText(ScriptActivity.this, cardResult.getMsg(), Toast.LENGTH_SHORT);
                    toast.show();
                    runLayout.setVisibility(View.GONE);
                    payLayout.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onError(Throwable error) {
                super.onError(error);
                // Any request failure falls back to the pay section, after the base callback's own
                // handling.
                runLayout.setVisibility(View.GONE);
                payLayout.setVisibility(View.VISIBLE);

            }
        });
    }

    // Replaces or appends the "key=value" line in xsp/c.txt on external storage
    private void saveKeyValue(String key, String val) {
        boolean isExist = false;

        File file = new File(Environment.getExternalStorageDirectory(), "xsp/c.txt");
        // A missing file is created holding just this pair, with no trailing line break.
        if (!file.exists()) {
            ScriptActivity.writeFile(file, key + "=" + val);
            return;
        }
        try {
            FileInputStream fis = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            StringBuffer result = new StringBuffer();
            while ((line = br.readLine()) != null) {
                // Lines match on the "key=" prefix, so key 12 does not match a line for 123. Every
                // matching line is replaced, and all lines are written back ending in \r\n.
                if (line.startsWith(key + "=")) {
                    result.append(key + "=" + val + "\r\n");
                    isExist = true;
                } else {
                    result.append(line + "\r\n");
                    Log.i("123", line);
                }
            }
            // A key not found in any line is appended at the end.
            if (!isExist) {
                result.append(key + "=" + val + "\r\n");
            }
            Log.i("1233", result.toString());
            br.close();
            // The file is rebuilt in memory and written back through writeFile, which deletes and
            // recreates it.
            ScriptActivity.writeFile(file, result.toString());
        } catch (Exception e) {
            // Read failures are only logged, and the file then keeps its old content.
            e.printStackTrace();
        }
    }

    /**
     * Creates the parent directories when they are missing; otherwise it deletes any existing
     * file. It then writes the text from scratch. IO errors are logged and swallowed, so callers
     * cannot tell whether the write happened.
     */
    public static void writeFile(File file, String text) {
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            } else {
                if (file.exists()) {
                    file.delete();
                }
            }
            file.createNewFile();
            FileWriter fw = new FileWriter(file);
            fw.write(text);
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps card type codes 1 to 4 to the day, month, year and permanent labels, the same codes
     * used when the price grid is built. Any other code gives the unknown label.
     */
    public String getCardTypeName(int type) {

        switch (type) {
            case 1:
                return "日卡";
            case 2:
                return "月卡";
            case 3:
                return "年卡";
            case 4:
                return "永久卡";

        }
        return "未知卡";
    }


}
