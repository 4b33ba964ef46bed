package com.melnovo.http.dao;

/** Card heartbeat answer (api/card/info): whether the script is free, and the caller's card. */
public class CardHeatInfo {
    private int isFree;
    private Card card;

    public int getIsFree() {
        return isFree;
    }

    public Card getCard() {
        return card;
    }
}
