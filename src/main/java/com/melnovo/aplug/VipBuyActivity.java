/*
 * Lists the VIP plans that can be bought in a three-column grid. When the buy button is tapped, it
 * creates an order on the server and passes the returned payment fields to the WeChat open SDK
 * through SpaceF.instance.getApi(). onCreate sets up the toolbar and starts loading the list. The
 * adapter only exists once the list answer arrives, so a tap before then does nothing. The plan
 * that is bought is the one the adapter reports as selected.
 */
package com.melnovo.aplug;

import app.log.AppLogger;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnovo.aplug.adapter.UserVipBuyAdapter;
import com.melnovo.aplug.user.UserManager;
import com.melnovo.http.ApiClient;
import com.melnovo.http.ApiUrls;
import com.melnovo.http.Params;
import com.melnovo.http.Result;
import com.melnovo.http.ResultCallback;
import com.melnovo.http.dao.MakeUserVipOrder;
import com.melnovo.http.dao.UserVipBuy;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.List;

public class VipBuyActivity extends BaseActivity {
    private View buyButton;
    private RecyclerView recyclerView;
    private UserVipBuyAdapter adapter;
    private Toolbar toolbar;

    /**
     * Does nothing until the list request has answered and the adapter exists.
     */
    private void createVipOrder(){
        if (adapter == null) return;
        Params params=new Params();
        params.put("token", UserManager.getUserManager().getUserDao().getToken());
        // vipId comes from the plan selected in the adapter. payType is always "2".
        params.put("vipId","" + adapter.getSelectedBuy().getId() );
        params.put("payType","2");
        ApiClient.getInstance().createVipOrder(ApiUrls.vipOrderUrl, params, new ResultCallback<Result<MakeUserVipOrder>>() {
            @Override
            public void onData(Result<MakeUserVipOrder> data) {
                AppLogger.info("订单成功 " + new Gson().toJson(data.getData()));

                MakeUserVipOrder order=data.getData();
                // Each field is copied directly from the server's order, with the timestamp turned
                // into a string. packageValue is the fixed value the SDK uses for in-app payment.
                PayReq req=new PayReq();
                req.appId=order.getAppid();
                req.partnerId=order.getPartnerid();
                req.prepayId=order.getPrepayid();
                req.packageValue="Sign=WXPay";
                req.nonceStr=order.getNoncestr();
                req.timeStamp=""+order.getTimestamp();
                req.sign=order.getSign();
                AppLogger.info(req.sign+"?"+order.getAppid());
                // This hands the request to the payment app. Nothing in this activity waits for
                // the payment outcome.
                SpaceF.instance.getApi().sendReq(req);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_vip);
        toolbar = findViewById(R.id.toolbar);
        recyclerView = findViewById(R.id.user_vip_list);
        buyButton = findViewById(R.id.create_buy_vip_order);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        // The toolbar's up arrow closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The list starts loading before the click listener is set. The adapter guard in
        // createVipOrder covers taps that come before the answer.
        loadVipList();
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createVipOrder();
            }
        });
    }

    private void loadVipList() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        ApiClient.getInstance().fetchVipBuyList(ApiUrls.vipUrl, new ResultCallback<Result<List<UserVipBuy>>>() {
            @Override
            public void onData(Result<List<UserVipBuy>> data) {
                // A new adapter is built from each list answer, replacing any earlier one.
                adapter = new UserVipBuyAdapter(data.getData(), VipBuyActivity.this);
                recyclerView.setAdapter(adapter);
            }
        });
    }
}
