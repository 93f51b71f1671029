/*
 * Looks up coin device texts in a resource bundle chosen by device model and firmware, returning
 * null whenever the bundle or the key is missing.
 */
package ru.torteza.hardware.device.cashin.coin.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public final class CoinResources {

    private ResourceBundle bundle;

    public CoinResources(String model, String firmware) {
        try {
            // Spaces anywhere in the built name become underscores, e.g. model "A B" and firmware
            // "1" give the suffix coin_A_B_1.
            bundle = ResourceBundle.getBundle(new StringBuilder()
                    .append("ru.torteza.hardware.device.cashin.coin.cctalk.resources.coin_")
                    .append(model).append("_").append(firmware).toString()
                    .replace(" ", "_"));
        } catch (Exception e) {
            // A failed lookup leaves bundle null, so every later getText call returns null.
            Logger.getLogger("coin").debug(e);
        }
    }

    public final String getText(String code) {
        if (null != bundle) {
            try {
                return bundle.getString(code);
            } catch (MissingResourceException e) {
                return null;
            }
        }
        return null;
    }
}
