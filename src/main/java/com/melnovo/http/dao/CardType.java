package com.melnovo.http.dao;

/**
 * One card tier offered for a script: display name, price text and type (1 day, 2 month, 3 year,
 * 4 permanent).
 */
public class CardType {
    private String name;
    private String price;
    private int type;

    public CardType(String name, String price, int type) {
        this.name = name;
        this.price = price;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public int getType() {
        return type;
    }
}
