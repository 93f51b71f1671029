package ru.torteza.hdw.dev.cvd;

public interface DispenseOperation {

  /**
   * CardIssued is an intermediate step. The other states end BaseDispenseOperation.waitForState.
   */
  enum State {
    CardIssued, // карта сброшена в шахту
    CardTaken, // карта на считывателе бесконтактной карты (получили сигнал от считывателя)
    CardCapture, // карта проглочена
    Failure // отказ выдачи
  }

  enum TimeoutAction {
    Noting,
    Capture,
    ThrowAway
  }

  BarcodeChecker getBarcodeChecker();

  CvdEmptyMarker getResult();

  TimeoutAction getTimeoutAction();

  void setState(State state);

}
