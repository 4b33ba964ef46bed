/*
 * Shows UserVipBuy options as a single-choice RecyclerView list. selectedPosition starts at 0, and
 * binding paints the selected row with the current background and white text and every other row
 * with the normal style. A tap reads the row's position from the view tag, stores it and redraws
 * all rows. getSelectedBuy returns the option at the stored position.
 */
package com.melnovo.aplug.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melnovo.aplug.R;
import com.melnovo.http.dao.UserVipBuy;

import java.util.List;

public class UserVipBuyAdapter extends RecyclerView.Adapter<UserVipBuyAdapter.VipBuyViewHolder>{
    private List<UserVipBuy> buyList;
    private int selectedPosition = 0;// Default selected position
    public UserVipBuyAdapter(List<UserVipBuy> buyList, Context context) {
        this.buyList = buyList;
    }
    @Override
    public int getItemCount() {
        return buyList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VipBuyViewHolder holder, int position) {
        UserVipBuy data = buyList.get(position);
        // Both branches set the background and both text colors, so a recycled holder never keeps
        // the other state's look.
        if (position == selectedPosition) {
            holder.container.setBackgroundResource(R.drawable.user_buy_current);
            holder.nameView.setTextColor(Color.parseColor("#ffffff"));
            holder.priceView.setTextColor(Color.parseColor("#ffffff"));
        } else {
            holder.container.setBackgroundResource(R.drawable.user_buy_normal);
            holder.nameView.setTextColor(Color.parseColor("#1296db"));
            holder.priceView.setTextColor(Color.parseColor("#8a8a8a"));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the position from this view's last bind; it is set at the end of
                // binding, which always finishes before any click arrives.
                int position = (int) v.getTag();
                selectedPosition=position;
                // Rebinding every row is what clears the old highlight; updating only the tapped
                // row would leave the previous one styled as selected.
                notifyDataSetChanged();

            }
        });
        holder.nameView.setText(data.getName());
        holder.priceView.setText("售价:"+data.getMoney());
        holder.itemView.setTag(position);
    }

    @NonNull
    @Override
    public VipBuyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_buy, parent, false);
        return new VipBuyViewHolder(view);
    }
    /**
     * Returns the first option until the user taps another; with an empty list, get(0) throws
     * IndexOutOfBoundsException.
     */
    public UserVipBuy getSelectedBuy() {
        return buyList.get(selectedPosition);
    }
    public class VipBuyViewHolder extends RecyclerView.ViewHolder{
        private TextView nameView;
        private TextView priceView;
        private View container;
        public VipBuyViewHolder(@NonNull View itemView) {
            super(itemView);
            container=itemView.findViewById(R.id.container);
            nameView=itemView.findViewById(R.id.vip_name);
            priceView=itemView.findViewById(R.id.vip_price);
        }
    }
}
