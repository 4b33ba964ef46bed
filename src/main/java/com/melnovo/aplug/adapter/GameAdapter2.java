/*
 * Binds Game entries to RecyclerView rows that show a name and a cover image, which Glide loads
 * and transforms to rounded corners. Each bind stores the row's position as the item view's tag.
 * The click listener reads that tag back, records it as selectedPosition and passes the matching
 * Game to the optional OnItemClickListener. setGames swaps the backing list without notifying, so
 * the caller must notify the adapter for the change to appear.
 */
package com.melnovo.aplug.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.blur.RoundedCornersTransformation;

import com.melnovo.aplug.R;
import com.melnovo.http.dao.Game;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class GameAdapter2 extends RecyclerView.Adapter<GameAdapter2.GameViewHolder> {
    private List<Game> games = new ArrayList<>();
    private Context context;
    private int selectedPosition;
    private OnItemClickListener itemClickListener;
    public GameAdapter2(List<Game> games, Context context) {
        this.context = context;
        this.games = games;
    }
    @Override
    public int getItemCount() {
        return games.size();
    }

    @NonNull
    @Override
    public GameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game2, parent, false);
        return new GameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GameViewHolder holder, int position) {
        Game data = games.get(position);
        holder.nameView.setText(data.getName());
        // The request is tied to the constructor's context and loads from the game's image value.
        RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(data.getImg());
        // The transformation is applied before into(), so the image is shown with rounded corners.
        requestBuilder.apply(new RequestOptions().transform(new RoundedCornersTransformation(20)));
        // Loading into the holder's ImageView replaces any earlier request for that view, so a
        // recycled holder does not end up showing the previous game's cover.
        requestBuilder.into(holder.coverView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from the tag set by the most recent bind of this view, so the
                // click reports the row's current position.
                int position = (int) v.getTag();
                selectedPosition=position;
                if (itemClickListener != null) {
                    // The lookup uses the list held at click time, so after setGames without a
                    // rebind, the stored position indexes the new list.
                    itemClickListener.onItemClick(games.get(position));
                }
            }
        });
        // Set at the end of binding; clicks only arrive after binding returns, so the tag is
        // always in place when the listener reads it.
        holder.itemView.setTag(position);
    }

    public void setGames(List<Game> games) {
        this.games = games;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }


    public class GameViewHolder extends RecyclerView.ViewHolder {

        private ImageView coverView;
        private TextView nameView;

        public GameViewHolder(@NonNull View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.data_cover);
            nameView = itemView.findViewById(R.id.data_name);
        }
    }

    /**
     * Receives the Game at the clicked row; if no listener is set, a click only updates
     * selectedPosition.
     */
    public interface OnItemClickListener {
        void onItemClick(Game data);
    }
}
