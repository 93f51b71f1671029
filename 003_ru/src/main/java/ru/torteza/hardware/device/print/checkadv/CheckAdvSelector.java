/*
 * Picks one receipt advert for a service by weighted random choice among reference entries.
 * selectAdv reads the advert list from ReferenceManager and scans it twice: the first pass totals
 * the weights of eligible entries, and the second walks a random point through the same running
 * total. matchesService applies the service filter in both passes. A pick is returned only if the
 * session's basic sum reaches the advert's threshold, and every other path returns null.
 */
package ru.torteza.hardware.device.print.checkadv;

import java.util.Random;

import ru.torteza.app.session.Session;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.CheckAdv;

/**
 * Утилита выбора текста рекламы в чеке
 */
public final class CheckAdvSelector {

    /**
     * Выбрать рекламу для услуги
     *
     * @param idService - идентификатор услуги
     * @return рекламное сообщение
     */
    public static CheckAdv selectAdv(int idService) {
        CheckAdv[] advs = null;
        try {
            // A ReferenceException is swallowed and advs stays null, so the method returns null.
            advs = ReferenceManager.getInstance().getCheckAdvs();
        } catch (ReferenceException ignore) {
        }
        if (advs == null) {
            return null;
        }
        // A list that holds only a single entry with id 0 gives no advert; the id filter below
        // would reject that entry anyway.
        if (advs.length == 1 && advs[0].getId() == 0) {
            return null;
        }
        int sum = 0;
        for (CheckAdv adv : advs) {
            // An entry is eligible when its id and weight are positive, its service matches and
            // its content is non-empty; the second loop repeats this same test so both passes see
            // the same set.
            if (adv.getId() > 0
                    && adv.getWeight() > 0
                    && matchesService(adv.getServiceIds(), adv.getIdService(), idService)
                    && adv.getContent() != null
                    && !adv.getContent().isEmpty()) {
                sum += adv.getWeight();
            }
        }
        if (sum == 0) {
            return null;
        }
        Random random = new Random();
        // rnd falls in 1..sum. With eligible weights 2 and 3, sum is 5: rnd of 1 or 2 picks the
        // first entry, and 3 to 5 picks the second.
        int rnd = random.nextInt(sum) + 1;
        sum = 0;
        for (CheckAdv adv : advs) {
            if (adv.getId() > 0
                    && adv.getWeight() > 0
                    && matchesService(adv.getServiceIds(), adv.getIdService(), idService)
                    && adv.getContent() != null
                    && !adv.getContent().isEmpty()) {
                sum += adv.getWeight();
                // Once the running total reaches rnd it stays at or above it, so if the picked
                // advert fails the session check, the next eligible advert that passes is returned
                // instead.
                if (sum >= rnd) {
                    // No advert is returned when the session has no pack, sum result or output.
                    if (Session.getInstance().getPack() != null
                            && Session.getInstance().getPack().getSumResult() != null
                            && Session.getInstance().getPack().getSumResult().getOut() != null
                            && adv.getThershold() <= (Session.getInstance().getPack().getSumResult().getOut().getBasicSum())) {
                        return adv;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Проверка, распространяется ли требуемая услуга на категорию
     *
     * @param serviceIds   - список услуг, на которые распространяется услуга
     * @param advIdService - услуга, заданная для рекламы (может отсутствовать)
     * @param idService    - идентификатор услуги
     * @return результат проверки
     */
    private static boolean matchesService(String serviceIds, Integer advIdService, int idService) {
        // A listed id equal to idService matches at once. Blank entries are skipped, and a
        // non-numeric entry throws NumberFormatException out of selectAdv.
        if (serviceIds != null && !serviceIds.isEmpty()) {
            for (String id : serviceIds.split(",")) {
                if (id != null && !id.trim().isEmpty()) {
                    if (Integer.parseInt(id.trim()) == idService) {
                        return true;
                    }
                }
            }
        }
        // Without a list hit, advIdService decides alone: null matches every service, otherwise it
        // must equal idService. For a list of "3,5" with advIdService null, service 7 still
        // matches.
        if (advIdService != null && advIdService != idService) {
            return false;
        }
        return true;
    }

}
