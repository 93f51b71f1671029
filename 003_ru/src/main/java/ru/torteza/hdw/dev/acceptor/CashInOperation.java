package ru.torteza.hdw.dev.acceptor;

/**
 * Операция приёма наличных: валюта приёма, метка для журнала и признак, что приём разрешён.
 */
public interface CashInOperation {

    String getLabel();

    String getCurrency();

    boolean isAccepting();
}
