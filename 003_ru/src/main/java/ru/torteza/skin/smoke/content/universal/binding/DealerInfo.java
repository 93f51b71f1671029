/*
 * Formats dealer details into Swing label text through localized MessageFormat patterns, always
 * passing the same five arguments in one order: name, address, inn, support and support work time
 * as {0} to {4}. A null dealer clears a single label but leaves a list of labels untouched.
 */
package ru.torteza.skin.smoke.content.universal.binding;

import java.text.MessageFormat;
import java.util.List;

import javax.swing.JLabel;

import org.syvovio.gui.widgets.Label;

import ru.torteza.reference.point.Dealer;
import ru.torteza.skin.smoke.locale.MessageBundles;

public final class DealerInfo {

    /**
     * Uses the "dealer.info" pattern, so a pattern "{0}, {1}" would yield the dealer's name and
     * address.
     */
    public static void setDealerInfo(JLabel info, Dealer dealer) {
        if (dealer == null) {
            info.setText(null);
            return ;
        }

        String text = MessageFormat.format(MessageBundles.getMessage("dealer.info"),
                dealer.getName(), dealer.getAddress(), dealer.getInn(),
                dealer.getSupport(), dealer.getSupportWorkTime());
        info.setText(text);
    }

    /**
     * Each label formats its own localization key; labels whose key is null or empty keep their
     * current text, and a null list or dealer changes nothing.
     */
    public static void setDealerInfos(List<Label> infos, Dealer dealer) {
        if (infos == null || dealer == null) {
            return ;
        }

        for (Label info : infos) {
            if (info.getLocalizationKey() == null || info.getLocalizationKey().isEmpty()) {
                continue;
            }

            String text = MessageFormat.format(MessageBundles.getMessage(info.getLocalizationKey()),
                    dealer.getName(), dealer.getAddress(), dealer.getInn(),
                    dealer.getSupport(), dealer.getSupportWorkTime());

            // The wrapped widget must be a JLabel or the cast throws.
            JLabel jLabel = (JLabel) info.getWidget();
            jLabel.setText(text);
        }
    }

    /**
     * Shows only the support work time, and clears the label when it is null or empty.
     */
    public static void setWorkTimeInfo(JLabel info, Dealer dealer) {
        if (dealer == null) {
            info.setText(null);
            return;
        }

        if (dealer.getSupportWorkTime() != null && !dealer.getSupportWorkTime().isEmpty()) {
            info.setText(dealer.getSupportWorkTime());
        } else {
            info.setText(null);
        }
    }
}
