package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The card types the studio takes (Visa, MasterCard, ...).
 */
public class GetAcceptedCardTypeResponse extends BaseMindBodyResponse {

    /**
     * Starts empty, so no cards gives an empty list, unless setCards is given null.
     */
    private List<String> cards = new ArrayList<>();

    public List<String> getCards() {
        return cards;
    }

    public void setCards(List<String> cards) {
        this.cards = cards;
    }
}
