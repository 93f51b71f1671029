/*
 * Turns each event the daemon reports into a StorageItem and puts it in the offline store, where
 * it waits for a StorageSender. Seven handlers use an item class of their own: the ping, the board
 * event, the three luggage kinds, the device document and the loyalty operation. Every other
 * handler wraps its event in an EventItem. Each handler first asks the store for the next id,
 * builds the item and passes it to store, which checks, logs and saves it; take hands out the
 * oldest queued items.
 */
package pro.obvarel.storage.operations;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.model.encashment.EncashmentDto;
import pro.obvarel.model.point.board.BoardState;
import pro.obvarel.model.point.board.BoardAlarm;
import pro.obvarel.model.point.board.BoardError;
import pro.obvarel.model.point.board.event.BoardEvent;
import pro.obvarel.model.point.postamat.OperationDoneNotice;
import pro.obvarel.model.point.postamat.PostamatDoor;
import pro.obvarel.model.point.postamat.PostamatSession;
import pro.obvarel.model.point.postamat.task.PostamatTask;
import pro.obvarel.model.point.postamat.task.PostamatTaskResult;
import pro.obvarel.model.point.postamat.order.PostamatDeliveryOrderPayment;
import pro.obvarel.model.point.postamat.order.CellLock;
import pro.obvarel.model.point.postamat.order.CellEvent;
import pro.obvarel.model.point.postamat.order.cell.sensor.data.CellSensor;
import pro.obvarel.model.point.postamat.order.cell.sensor.data.CellSensorEvent;
import pro.obvarel.model.point.postamat.inventory.check.InventoryCheck;
import pro.obvarel.model.point.postamat.inventory.check.InventoryCheckResult;
import pro.obvarel.model.point.postamat.luggage.LuggagePaidDto;
import pro.obvarel.model.point.postamat.luggage.LuggagePaidOperationDto;
import pro.obvarel.model.point.postamat.luggage.LuggageExtensionPaidDto;
import pro.obvarel.model.point.postamat.courier.visit.CourierVisitDto;
import pro.obvarel.model.point.postamat.maintenance.MaintenanceEventDto;
import pro.obvarel.model.point.terminal.TerminalStatusDto;
import pro.obvarel.model.point.terminal.TerminalErrorDto;
import pro.obvarel.model.fiscal.receipt.FiscalReceiptDto;
import pro.obvarel.model.bonus.card.BonusCardDto;
import pro.obvarel.model.sale.CancelPaymentDto;
import pro.obvarel.model.sale.PointDeviceDocumentDto;
import pro.obvarel.model2.box.BoxOperationsDto;
import pro.obvarel.model2.sale.SaleDto;
import pro.obvarel.model2.sale.loyalty.LoyaltyOperationDto;
import pro.obvarel.model2.sale.payment.ext.ExtPaymentOperationsDto;
import pro.obvarel.model2.sale.payment.sbp.SbpOperationDto;
import ru.ralriro.model.hardware.DeviceInfo;
import ru.ralriro.model.hardware.DeviceState;
import ru.ralriro.model.locker.controller.ControllerLinesState;
import ru.ralriro.model.locker.controller.ControllerState;
import pro.obvarel.storage.DeviceEventHandler;
import pro.obvarel.storage.StorageItem;
import pro.obvarel.storage.StorageResult;

/**
 * The DeviceEventHandler of the daemon: every message for the server is kept in the offline store
 * until a StorageSender has delivered it. Messages with a request kind of their own go as that
 * kind; the rest go as an EventItem.
 */
public class OfflinePacketStorage implements DeviceEventHandler {

    private static final Logger log = LoggerFactory.getLogger(OfflinePacketStorage.class);

    /**
     * Other users of the store, such as a StorageSender, read the same items. Every call made here
     * goes through the store's synchronized methods.
     */
    private final AbstractStorage storage;

    public OfflinePacketStorage(AbstractStorage storage) {
        if (storage == null) throw new IllegalArgumentException("Storage is null");
        this.storage = storage;
    }

    /**
     * Rejects an item whose getData() is null before it is logged or saved. EventItem already
     * refuses null in its constructor, so this check matters for the other item kinds.
     */
    private void store(StorageItem<?> item) {
        if (item.getData() == null) throw new IllegalArgumentException("Nothing to send");
        // Logs through the item's toString; an EventItem, for example, prints its id, creation
        // time, kind and data.
        log.info("Store {}", item);
        // AbstractStorage.store writes the file, adds the item by id and wakes any caller blocked
        // in take. The returned StorageResult is not needed here.
        storage.store(item);
    }

    @Override
    public void handle(BoardState state) {
        // nextId and store are separate locked calls, so two threads may get ids 7 and 8 and store
        // 8 first. The store orders items by id, so 7 still leaves first once both are in. An
        // event rejected later still uses up its id, which leaves a gap but does not change the
        // order.
        store(new EventItem(storage.nextId(), state));
    }

    @Override
    public void handle(BoardEvent event) {
        // A board event is queued as a NetworkInterfacesItem, not as an EventItem, so its file
        // name carries that class's operation code.
        store(new NetworkInterfacesItem(storage.nextId(), event));
    }

    @Override
    public void handle(BoardAlarm alarm) {
        store(new EventItem(storage.nextId(), alarm));
    }

    @Override
    public void handle(BoardError error) {
        store(new EventItem(storage.nextId(), error));
    }

    @Override
    public void handle(DeviceInfo info) {
        store(new EventItem(storage.nextId(), info));
    }

    @Override
    public void handle(DeviceState state) {
        store(new EventItem(storage.nextId(), state));
    }

    @Override
    public void handle(ControllerState controllerState) {
        store(new EventItem(storage.nextId(), controllerState));
    }

    @Override
    public void handle(ControllerLinesState controllerState) {
        store(new EventItem(storage.nextId(), controllerState));
    }

    @Override
    public void handle(OperationDoneNotice notice) {
        store(new EventItem(storage.nextId(), notice));
    }

    @Override
    public void handle(PostamatTask event) {
        store(new EventItem(storage.nextId(), event));
    }

    /**
     * Queues a ping of the server.
     */
    @Override
    public void handle() {
        // The ping item takes only an id; there is no event to carry.
        store(new PingRequestItem(storage.nextId()));
    }

    @Override
    public void handle(PostamatSession session) {
        store(new EventItem(storage.nextId(), session));
    }

    @Override
    public void handle(PostamatDeliveryOrderPayment payment) {
        store(new EventItem(storage.nextId(), payment));
    }

    @Override
    public void handle(CellLock lock) {
        store(new EventItem(storage.nextId(), lock));
    }

    @Override
    public void handle(CellSensor sensor) {
        store(new EventItem(storage.nextId(), sensor));
    }

    @Override
    public void handle(CellSensorEvent event) {
        store(new EventItem(storage.nextId(), event));
    }

    /**
     * Stored exactly like handle(CellSensorEvent), with the same kind "CellSensorEvent", so the
     * stored item does not show which of the two methods queued it.
     */
    @Override
    public void release(CellSensorEvent result) {
        store(new EventItem(storage.nextId(), result));
    }

    @Override
    public void handle(PostamatDoor door) {
        store(new EventItem(storage.nextId(), door));
    }

    @Override
    public void handle(UUID uuid) {
        // The kind sent is "UUID", the simple name of java.util.UUID.
        store(new EventItem(storage.nextId(), uuid));
    }

    @Override
    public void handle(InventoryCheck check) {
        store(new EventItem(storage.nextId(), check));
    }

    @Override
    public void handle(InventoryCheckResult checkResult) {
        store(new EventItem(storage.nextId(), checkResult));
    }

    @Override
    public void handle(LuggagePaidDto dto) {
        // Each luggage kind has its own item class, and all three are listed in AbstractStorage's
        // table of kinds, so they can be read back after a restart.
        store(new LuggagePaidStorageOperationItem(storage.nextId(), dto));
    }

    @Override
    public void handle(LuggagePaidOperationDto dto) {
        store(new LuggagePaidOperationActionItem(storage.nextId(), dto));
    }

    @Override
    public void handle(LuggageExtensionPaidDto dto) {
        store(new LuggageExtensionPaidStorageOperationItem(storage.nextId(), dto));
    }

    @Override
    public void handle(CellEvent order) {
        store(new EventItem(storage.nextId(), order));
    }

    @Override
    public void handle(SaleDto dto) {
        // Sent as kind "SaleDto". The "Store" log line prints the sale through SaleDto.toString,
        // which leaves out the access code.
        store(new EventItem(storage.nextId(), dto));
    }

    @Override
    public void handle(PostamatTaskResult postamatTask) {
        store(new EventItem(storage.nextId(), postamatTask));
    }

    @Override
    public StorageResult take(int count) throws InterruptedException {
        // Blocks while the store is empty, then hands out up to count of the oldest items. They
        // stay stored until the store's remove drops them, so an item that fails to send is handed
        // out again.
        return storage.take(count);
    }

    @Override
    public void handle(TerminalStatusDto status) {
        store(new EventItem(storage.nextId(), status));
    }

    @Override
    public void handle(FiscalReceiptDto receipt) {
        store(new EventItem(storage.nextId(), receipt));
    }

    @Override
    public void handle(BonusCardDto bonusCard) {
        store(new EventItem(storage.nextId(), bonusCard));
    }

    @Override
    public void handle(SbpOperationDto sbpOperationDto) {
        // Sent as an EventItem of kind "SbpOperationDto", with the sum as it was built.
        store(new EventItem(storage.nextId(), sbpOperationDto));
    }

    @Override
    public void handle(EncashmentDto encashment) {
        store(new EventItem(storage.nextId(), encashment));
    }

    @Override
    public void handle(CancelPaymentDto dto) {
        store(new EventItem(storage.nextId(), dto));
    }

    @Override
    public void handle(CourierVisitDto visit) {
        store(new EventItem(storage.nextId(), visit));
    }

    @Override
    public void handle(TerminalErrorDto error) {
        store(new EventItem(storage.nextId(), error));
    }

    @Override
    public void handle(PointDeviceDocumentDto dto) {
        // Queued as a PointDeviceDocumentItem, one of the kinds with an item class of its own.
        store(new PointDeviceDocumentItem(storage.nextId(), dto));
    }

    @Override
    public void handle(MaintenanceEventDto maintenanceEvent) {
        store(new EventItem(storage.nextId(), maintenanceEvent));
    }

    @Override
    public void handle(LoyaltyOperationDto dto) {
        // Queued as a LoyaltyOperationItem rather than as an EventItem.
        store(new LoyaltyOperationItem(storage.nextId(), dto));
    }

    @Override
    public void handle(ExtPaymentOperationsDto dto) {
        // Sent as an EventItem of kind "ExtPaymentOperationsDto", carrying the totals.
        store(new EventItem(storage.nextId(), dto));
    }

    @Override
    public void handle(BoxOperationsDto boxOperationsDto) {
        // Like most handlers, this queues the event as an EventItem, here of kind
        // "BoxOperationsDto".
        store(new EventItem(storage.nextId(), boxOperationsDto));
    }
}
