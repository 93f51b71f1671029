/*
 * Turns card dispenser flow callbacks into box operation records for storage. Issued, taken and
 * captured each pass the flow to sendBoxOperations with their own operation code (10, 11 or 12).
 * That method builds one record per box in the flow and hands them all to the DeviceEventHandler
 * as a single batch.
 */
package pro.obvarel.daemon.app.hardware.carddisp;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.model2.box.BoxOperationDto;
import pro.obvarel.model2.box.BoxOperationsDto;
import pro.obvarel.storage.DeviceEventHandler;

import ru.ralriro.model.hardware.BoxId;
import ru.torteza.hdw.dev.cvd.BoxFlow;
import ru.torteza.hdw.dev.cvd.CardFlow;
import ru.torteza.hdw.dev.cvd.CardFlowListener;

public class AppCardFlowListener implements CardFlowListener {
	private final static Logger log = LoggerFactory
			.getLogger("pro.obvarel.daemon.app.hardware.carddisp.AppCardFlowListener");
	private final DeviceEventHandler storage;

	public AppCardFlowListener(DeviceEventHandler storage) {
		this.storage = storage;
	}
	
	@Override
	public void onIssued(CardFlow flow) {
		log.info("On card prepare:");
		sendBoxOperations(flow, 10);
	}
	
	@Override
	public void onTaken(CardFlow flow) {
		log.info("On card dispense:");
		sendBoxOperations(flow, 11);
	}
	
	@Override
	public void onCaptured(CardFlow flow) {
		log.info("On card capture:");
		sendBoxOperations(flow, 12);
	}
	
	/**
	 * Records keep the order that getBoxFlows returns them in, and every record shares the flow's
	 * device number, card type and session id; only box number and count differ. A flow with no
	 * boxes still reaches storage, as an empty batch.
	 */
	private void sendBoxOperations(CardFlow flow, int operationId) {
		log.info("Send box operations: {}", flow);
		List<BoxOperationDto> operations = new LinkedList<BoxOperationDto>();
		for(BoxFlow boxFlow: flow.getBoxFlows()) {
			BoxId boxId = new BoxId(15, flow.getDeviceNumber(), boxFlow.getBoxNumber());
			operations.add(new BoxOperationDto(boxId, operationId, flow.getCardType().getType(), flow.getSessionId(), null, boxFlow.getCount()));
		}
		storage.handle(new BoxOperationsDto(operations));
	}
}
