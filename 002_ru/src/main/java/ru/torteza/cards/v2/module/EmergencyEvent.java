package ru.torteza.cards.v2.module;

/**
 * Problem kinds reported through EmergencyEventListener.
 */
public enum EmergencyEvent
{
    CARD_LOST,              // «карта потеряна». Попытка захвата, а карта не попадает в слот
    CARD_CAPTURED,          //• «требуется карта, карта захвачена».Удержание карты.
    CARD_CAPTURE_FAILED,    //• «ошибка захвата». Ошибка  при  попытке  захвата карты
    CARD_CAPTURE_IMPOSSIBLE,//• «захват невозможен». После неудачной обработки карта не может быть захвачена, не надо ее захватывать
    REVERSE_FAILED,         //• «реверсал не прошел».   Не удалось провести авто-реверсал
    CARDREADER_EXCEPTION,   //• «карт-ридер в неправильном состоянии» Карт-ридер требуют переподключения
    EPP_SESSION_KEYS_UPDATE_FAILED,//невозможно извлечь сессионные ключи
    EPP_MASTER_KEY_ABSENT  // На устройстве отсутствует требуемый мастер ключ
}
