package ru.torteza.app.html.connector.model;

/**
 * States of the HTML front end's payment session, named after the connector messages that lead
 * into them; ping is the pseudo-state allowed from every state.
 */
public enum ConnectorState {
    none,
    load,
    begin,
    payment,
    demand,
    finish,
    cancel,
    cbcactivate,
    reinit,
    ping
}
