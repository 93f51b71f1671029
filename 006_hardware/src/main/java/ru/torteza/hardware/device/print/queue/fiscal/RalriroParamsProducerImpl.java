/*
 * Assembles RalriroParams from the ReferenceManager singleton: the active address as URL, the
 * dealer and point ids, the point's group attribute and its city code. It returns null when the
 * address or dealer id is absent, or when reference lookup throws ReferenceException.
 */
package ru.torteza.hardware.device.print.queue.fiscal;

import ru.torteza.fs.client.model.params.RalriroParams;
import ru.torteza.fs.client.model.provider.RalriroParamsProvider;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;

public class RalriroParamsProducerImpl implements RalriroParamsProvider {

    @Override
    public RalriroParams getRalriroParams() {
        try {
            ReferenceManager rm = ReferenceManager.getInstance();
            String url = rm.getActiveAddress();
            Short dId = rm.getDealer().getId();
            int pId = rm.getPoint().getId();
            String pointGroup = rm.getPoint().getAttributes().get("fserver.g2.group.point");
            String cCode = rm.getPoint().getCityCode();
            // Only url and dId are required; pointGroup and cCode pass through even when null.
            if (url == null || dId == null) {
                return null;
            }
            return new RalriroParams(url, dId, pId, pointGroup, cCode);
        } catch (ReferenceException ex) {
            return null;
        }
    }

}
