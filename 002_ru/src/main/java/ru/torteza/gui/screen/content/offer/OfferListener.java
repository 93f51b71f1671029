package ru.torteza.gui.screen.content.offer;

/**
 * слушатель для публичной оферты
 *
 */
public interface OfferListener {

  /**
   * The only callback of the offer screen listener.
   */
  void onExit();
}
