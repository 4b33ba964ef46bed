/*
 * Purchase confirmation dialog. showFor shows it with the script name, card type and price, and
 * stores the listener. Tapping the pay button reports type 2 to that listener and closes the
 * dialog.
 */
package com.melnovo.aplug.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melnovo.aplug.R;
import com.melnovo.http.dao.CardType;
import com.melnovo.http.dao.Script;

public class PayChooseDialog extends Dialog {

    private View payButton;
    private PaySelectListener listener;
    private TextView nameText;
    private TextView priceText;

    public PayChooseDialog(@NonNull Context context) {
        super(context, 0);
        initViews(context);
    }

    private void initViews(Context context) {
        setContentView(R.layout.dialog_pay_choose);
        nameText = findViewById(R.id.productText);
        priceText = findViewById(R.id.priceText);
        payButton = findViewById(R.id.zhiFuBt);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPaySelected(2);
            }
        });
    }

    /**
     * show runs before the texts are filled in. Each call replaces the listener from an earlier
     * showFor, so one instance can be reused.
     */
    public void showFor(Script script, CardType cardType, PaySelectListener listener) {
        super.show();
        this.listener = listener;
        priceText.setText("售价:" + cardType.getPrice());
        // Rendered as the script name, a tab, the card type name and "x1".
        nameText.setText(script.getName() + "\t" + cardType.getName() + "x1");
    }


    /**
     * Dismisses even when no listener is set, so a dialog opened with plain show still closes on a
     * tap.
     */
    public void onPaySelected(int type) {
        if (listener != null) {
            listener.onSelected(type);
        }
        dismiss();
    }

    public interface PaySelectListener {
        void onSelected(int type);
    }
}
