package ru.torteza.srv.api.event;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The XML carries the constant name, so renaming or removing a constant changes the value the
 * other side receives.
 */
@XmlEnum
public enum EventType
{
    Start,
    SoftwareFault,
    NumberFault,
    ServiceMenuLogin,
    KkmEvent,
    ReferenceEvent,
    MoneyCollection,
    VoidMoneyCollection,
    UpdateFault,    
    PromoterControl,
    SearchService,
    Jamm,
    CalibrationFault,
    Update,
    Warning, // common warning event type
    RemoteCollection, // incoming collection request, new
    RemoteCollectionProcessed, // incoming collection request, processed or skipped
    SknoConnectionLost,
    SknoConnectionRestored,
    SknoBlocked
}
