/*
 * Serves HTTP routes that query and drive a card dispenser. A status request returns the machine
 * status at once. A dispense request queues a job and answers ACCEPTED; each later job event is
 * pushed to clients as a server event that carries the caller's request id. A box operation either
 * resets or adds to a box count and is then handed to the device event handler as a one-item
 * batch.
 */
package pro.obvarel.daemon.web.core.carddispenser;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.daemon.web.WebHandler;
import pro.obvarel.daemon.webserver.HttpRequest;
import pro.obvarel.daemon.webserver.RequestContext;
import pro.obvarel.daemon.webserver.Route;
import pro.obvarel.daemon.webserver.ServerEvent;
import pro.obvarel.daemon.webserver.handler.HandlerException;
import pro.obvarel.daemon.webserver.handler.HandlerResponse;
import pro.obvarel.model2.box.BoxOperationDto;
import pro.obvarel.model2.box.BoxOperationsDto;
import pro.obvarel.storage.DeviceEventHandler;

import ru.torteza.hdw.dev.cvd.machine.DispenserJob;
import ru.torteza.hdw.dev.cvd.machine.DispenserMachine;
import ru.torteza.hdw.dev.cvd.machine.DispenserMachineStatus;

public class CardDispenserHandler extends WebHandler {

    private static final Logger LOG = LoggerFactory.getLogger("pro.obvarel.daemon.web.core.carddisp.CardDispenserHandler");

    private final DispenserMachine dispenserMachine;
    private final DeviceEventHandler deviceEventHandler;

    public CardDispenserHandler(RequestContext context, DispenserMachine dispenserMachine, DeviceEventHandler deviceEventHandler) {
        super(context);
        // Both dependencies are checked here, so the handle methods never work with a null machine
        // or event handler.
        if (dispenserMachine == null) throw new IllegalArgumentException("DispenserMachine is null");
        if (deviceEventHandler == null) throw new IllegalArgumentException("OfflinePacketStorage is null");
        this.dispenserMachine = dispenserMachine;
        this.deviceEventHandler = deviceEventHandler;
    }

    @Override
    public String getPath() {
        // No single path is returned; each handle method compares the full request path itself.
        return null;
    }

    @Override
    public HandlerResponse<?> handle(HttpRequest request, Map<String, String> params) throws HandlerException {
        LOG.info("{}",
                "------------------------------------------------------------------------------------");

        if ("/obvarel/local/card-dispenser/status".equals(request.getPath())) {
            DispenserMachineStatus status = dispenserMachine.getStatus();
            LOG.info("Process status: {}\n", status);
            return new HandlerResponse<>(status);
        }
        return HandlerResponse.UNHANDLED;
    }

    @Override
    public HandlerResponse handle(HttpRequest request, String body) throws HandlerException {
        try {
            LOG.info("{}",
                    "------------------------------------------------------------------------------------");

            if ("/obvarel/local/card-dispenser/dispense".equals(request.getPath())) {
                LOG.info("Try dispense");
                final DispenseRequest json = jsonMapper.fromJson(body, DispenseRequest.class);
                LOG.info("Request: {}", json);
                // The session id is passed when the request has a session, otherwise null. The
                // listener keeps the request id so that asynchronous events can be matched to this
                // call.
                dispenserMachine.dispense(new DispenserJob(request.getSession() == null ? null : request.getSession().getId(),
                        json.getBoxId(),
                        null,
                        new DispenserJobListener(json.getRequestId())));
                // ACCEPTED only means the job was handed to the machine; the outcome arrives later
                // through DispenserJobListener.
                return HandlerResponse.ACCEPTED;
            }
            if ("/obvarel/local/card-dispenser/operation".equals(request.getPath())) {
                LOG.info("Try to make operation");
                final BoxOperationDto opDto = jsonMapper.fromJson(body, BoxOperationDto.class);
                LOG.info("Request: {}", opDto);
                // Type 2 resets the box count and type 0 adds the quantity; for example, type 0
                // with quantity 50 for box 3 calls addCount(3, 50). Any other type, such as 1, is
                // rejected before the event handler is called.
                if (opDto.getType() == 2) {
                    LOG.info("Reset counts");
                    dispenserMachine.resetCount(opDto.getBoxId());
                } else if (opDto.getType() == 0) {
                    LOG.info("Add quantity: {}", opDto.getQuantity());
                    dispenserMachine.addCount(opDto.getBoxId(), opDto.getQuantity());
                } else {
                    throw new HandlerException("Wrong operation type: " + opDto.getType());
                }
                // Reached only after a successful reset or add, so only applied operations are
                // reported.
                deviceEventHandler.handle(new BoxOperationsDto(Collections.singletonList(opDto)));
                return HandlerResponse.ACCEPTED;
            }
            return HandlerResponse.UNHANDLED;
        } catch (Throwable e) {
            throw new HandlerException(e);
        }
    }

    /**
     * One listener is created per dispense job. Each event it receives is sent on the dispense
     * route, wrapped together with the original request id.
     */
    private class DispenserJobListener implements DispenserJob.Listener {

        private final UUID requestId;

        public DispenserJobListener(UUID requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onEvent(DispenserJob.DispenserEvent ev) {
            LOG.info("Dispenser event: {}", ev);
            context.sendEvent(new ServerEvent(new Route("/obvarel/local/card-dispenser/dispense"),
                    new DispenserResponse(requestId, ev)));
        }
    }
}
