/*
 * Contract for an offer screen whose text and title are set from outside, which can be reset and
 * reports exit to OfferListener instances.
 */
package ru.torteza.gui.screen.content.offer;

import ru.torteza.gui.screen.content.ContentScreen;

/**
 *
 *  Интефейс для окна публичной оферты
 */
public interface OfferScreen extends ContentScreen{

  public void setText(String text);

  public void setTitle(String title);

  public void reset();

  public void addListener(OfferListener l);
}
