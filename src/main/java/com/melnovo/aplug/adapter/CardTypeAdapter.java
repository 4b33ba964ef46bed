/*
 * Renders CardType entries as rows whose background and text color depend on the card's numeric
 * type. getView fills the name and a labelled price, then picks one of four backgrounds for types
 * 1 to 4. Types 1 to 3 use the dark text color and type 4 uses the highlight color. getCardType
 * gives callers typed access to the same elements that getItem returns as Object.
 */
package com.melnovo.aplug.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnovo.aplug.R;
import com.melnovo.http.dao.CardType;

import java.util.List;

public class CardTypeAdapter extends BaseAdapter {
    LayoutInflater inflater;
    List<CardType> cardTypes;
    /**
     * Shared by types 1 to 3; both colors are parsed once per adapter rather than on every bind.
     */
    private int textColor = Color.parseColor("#000000");
    private int highlightColor = Color.parseColor("#e6cd9c");
    public CardTypeAdapter(Context context, List<CardType> cardTypes) {
        this.inflater = LayoutInflater.from(context);
        this.cardTypes = cardTypes;
    }

    /**
     * Returns the same element as getItem without needing a cast; the position must lie in
     * 0..getCount()-1, or List.get throws.
     */
    public CardType getCardType(int position){
        return cardTypes.get(position);
    }
    @Override
    public int getCount() {
        return cardTypes.size();
    }

    @Override
    public Object getItem(int i) {
        return cardTypes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return  i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view==null){
            view=inflater.inflate(R.layout.item_cardtype,null);
        }
        View container=view.findViewById(R.id.card_container);
        TextView name=view.findViewById(R.id.cardtypename);
        TextView price=view.findViewById(R.id.cardtypeprice);
        CardType card=cardTypes.get(i);
        name.setText(card.getName());
        // The price is appended to a fixed label by string concatenation, so whatever getPrice
        // returns is shown in its default string form.
        price.setText("售价:"+card.getPrice());
        // A type outside 1 to 4 matches no case, so a recycled row keeps the background and text
        // colors from the card it showed before; for example, a row last bound to type 4 and
        // reused for type 5 keeps the type 4 look.
        switch (card.getType()){
            case 1:
                container.setBackgroundResource(R.drawable.vip_bg_detail);
                name.setTextColor(textColor);
                price.setTextColor(textColor);
                break;
            case 2:
                container.setBackgroundResource(R.drawable.vip_bg_detail_silver);
                name.setTextColor(textColor);
                price.setTextColor(textColor);
                break;
            case 3:
                container.setBackgroundResource(R.drawable.vip_bg_detail_gold);
                name.setTextColor(textColor);
                price.setTextColor(textColor);
                break;
            case 4:
                container.setBackgroundResource(R.drawable.vip_bg_detail_diamond);
                name.setTextColor(highlightColor);
                price.setTextColor(highlightColor);
                break;
        }
        return view;
    }
}
