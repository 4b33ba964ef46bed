package com.melnovo.aplug.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melnovo.aplug.R;

/**
 * Round frame of size_s around one menu item's content; the content keeps its own click listener.
 */
public class SubActionButton extends FrameLayout {

    public SubActionButton(Context context, View contentView) {
        super(context);
        int size = context.getResources().getDimensionPixelSize(R.dimen.size_s);
        setLayoutParams(new FrameLayout.LayoutParams(size, size));
        setBackgroundResource(R.drawable.btn_icon_n);
        if (contentView != null) {
            int margin = context.getResources().getDimensionPixelSize(R.dimen.size_xxs);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(margin, margin, margin, margin);
            addView(contentView, params);
        }
    }

    public static class Builder {
        private Context context;
        private View contentView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public SubActionButton build() {
            return new SubActionButton(context, contentView);
        }
    }
}
