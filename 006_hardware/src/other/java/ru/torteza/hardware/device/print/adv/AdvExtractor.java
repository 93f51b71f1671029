/*
 * Picks one check advertisement at random, weighted by each entry's weight, from the adverts held
 * by the reference manager. An entry takes part only if its id and weight are positive, its
 * content is non-empty and it matches the given service id. A first pass sums the eligible
 * weights, and a random value from 1 to that sum is drawn. A second pass adds up weights again
 * until the sum reaches the value. From that point on, the first eligible entry whose threshold is
 * covered by the session pack's basic out sum is returned, or null if none is.
 */
package ru.torteza.hardware.device.print.adv;

import java.util.Random;

import ru.torteza.app.session.Session;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.CheckAdv;

public class AdvExtractor {

  public static CheckAdv extractCheckAdv(int idService) {
    CheckAdv[] advs = null;
    try {
      advs = ReferenceManager.getInstance().getCheckAdvs();
    } catch (ReferenceException e) {}
    if (advs == null) {
      return null;
    }
    // A lone entry with id 0 counts as having no adverts at all.
    if (advs.length == 1 && advs[0].getId() == 0) {
      return null;
    }
    int weight = 0;
    for (CheckAdv adv : advs) {
      if (
        adv.getId() > 0 &&
        adv.getWeight() > 0 &&
        checkServiceIds(adv.getServiceIds(), adv.getIdService(), idService) &&
        adv.getContent() != null && !adv.getContent().isEmpty()
        ) {
        weight += adv.getWeight();
      }
    }
    if (weight == 0) {
      return null;
    }
    Random rnd = new Random();
    // With eligible weights 3 and 5 the total is 8 and value is 1..8. A value of 4 passes the
    // first entry at sum 3 and selects the second at sum 8.
    int value = rnd.nextInt(weight) + 1;
    weight = 0;
    for (CheckAdv adv : advs) {
      if (
        adv.getId() > 0 &&
        adv.getWeight() > 0 &&
        checkServiceIds(adv.getServiceIds(), adv.getIdService(), idService) &&
        adv.getContent() != null && !adv.getContent().isEmpty()
        ) {
        weight += adv.getWeight();
        if (weight >= value) {
          if (
            Session.getInstance().getPack() != null &&
            Session.getInstance().getPack().getSumResult() != null &&
            Session.getInstance().getPack().getSumResult().getOut() != null &&
            adv.getThershold() <= Session.getInstance().getPack().getSumResult().getOut().getBasicSum()
            ) {
            return adv;
          }
        }
      }
    }
    return null;
  }

  /**
   * The service matches if it appears in the comma list. Otherwise the match falls back to the
   * single id, where null matches every service. A non-numeric list part makes parseInt throw.
   */
  private static boolean checkServiceIds(String ids, Integer advIdService, int idService) {
    if (ids != null && !ids.isEmpty()) {
      String arr[] = ids.split(",");
      for (String part : arr) {
        if (part != null && !part.trim().isEmpty()) {
          if (Integer.parseInt(part.trim()) == idService)
            return true;
        }
      }
    }
    return advIdService == null || advIdService == idService;
  }
}
