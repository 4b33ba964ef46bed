package com.melnovo.http.dao;

/** A game of the store's home grid (api/game). */
public class Game {
    private String id;
    private String name;
    private String img;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImg() {
        return img;
    }
}
