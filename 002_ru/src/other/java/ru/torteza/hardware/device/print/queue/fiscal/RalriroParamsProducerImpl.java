/*
 * Assembles RalriroParams from the active address, dealer id, point id, point-group attribute and
 * city code held by ReferenceManager. It returns null on a ReferenceException or when the address
 * or dealer id is null.
 */
package ru.torteza.hardware.device.print.queue.fiscal;

import ru.torteza.fs.client.model.params.RalriroParams;
import ru.torteza.fs.client.model.producers.RalriroParamsProducer;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;

/**
 * RalriroParamsProducerImpl - Возвращает экземпляр класса
 * {@link RalriroParams} с настройками сервера и с информацией о терминале
 *
 */
public class RalriroParamsProducerImpl implements RalriroParamsProducer {

  @Override
  public RalriroParams getParams() {

    try {
      ReferenceManager rm = ReferenceManager.getInstance();

      String url = rm.getActiveAddress();
      Short dId = rm.getDealer().getId();
      int pId = rm.getPoint().getId();
      String pointGroup = (String) rm.getPoint().getAttributes().get("fserver.g2.group.point");
      String cCode = rm.getPoint().getCityCode();

      // Only url and dId are required; pointGroup and cCode are passed on even when null.
      if (url != null && dId != null) {
        RalriroParams params = new RalriroParams(url, dId, pId, pointGroup, cCode);
        return params;
      }
    } catch (ReferenceException ex) {
      return null;
    }
    return null;
  }

}
