/*
 * Builds a three-column grid of games and fills it from the game list endpoint each time the view
 * is created. Tapping a game hands it to ScriptListActivity through a static field and opens that
 * screen.
 */
package com.melnovo.aplug.ui.send;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnovo.aplug.R;
import com.melnovo.aplug.ScriptListActivity;
import com.melnovo.aplug.adapter.GameAdapter2;
import com.melnovo.http.ApiClient;
import com.melnovo.http.ApiUrls;
import com.melnovo.http.Result;
import com.melnovo.http.ResultCallback;
import com.melnovo.http.dao.Game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Store tab: the game grid; a tap opens that game's script list.
 */
public class SendFragment extends Fragment {

    /**
     * The adapter holds this same list, so refilling the list and notifying the adapter is enough
     * to redraw the grid.
     */
    private final List<Game> games = new ArrayList<>();
    private GameAdapter2 adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_send, container, false);
        RecyclerView gameList = root.findViewById(R.id.game_list);
        gameList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        adapter = new GameAdapter2(games, getContext());
        adapter.setOnItemClickListener(game -> {
            // The game is stored before startActivity, so the new screen finds it when it starts.
            ScriptListActivity.game = game;
            startActivity(new Intent(getActivity(), ScriptListActivity.class));
        });
        gameList.setAdapter(adapter);
        loadGames();
        return root;
    }

    private void loadGames() {
        ApiClient.getInstance().getGameList(ApiUrls.gameUrl, new HashMap<>(), new ResultCallback<Result<List<Game>>>() {
            @Override
            public void onData(Result<List<Game>> result) {
                // Clearing first keeps repeated loads from duplicating entries; a result with no
                // data leaves the grid empty.
                games.clear();
                if (result.getData() != null) {
                    games.addAll(result.getData());
                }
                adapter.notifyDataSetChanged();
            }
        });
    }
}
