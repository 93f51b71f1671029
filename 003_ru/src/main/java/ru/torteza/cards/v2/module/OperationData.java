package ru.torteza.cards.v2.module;

import java.io.Serializable;

/**
 * The data of a card-to-card transfer handed to a card module. No module carries out transfers
 * yet, so nothing is read from it.
 */
public class OperationData implements Serializable {

    private static final long serialVersionUID = 1L;
}
