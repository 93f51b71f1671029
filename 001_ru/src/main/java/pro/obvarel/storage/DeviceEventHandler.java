/*
 * Declares a sink for events and records coming from point devices: boards, hardware and
 * controllers, postamat cells, sensors and doors, terminals, payments, fiscal receipts, luggage,
 * inventory checks, loyalty and box operations. Most entries share one overloaded handle method,
 * and Java picks the overload from the argument's compile-time type. A sensor event can also be
 * passed to release, and take(int) returns a StorageResult and may throw InterruptedException.
 * What each call stores or triggers is left to implementations.
 */
package pro.obvarel.storage;

import java.util.UUID;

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

/**
 * Because handle is overloaded on many reference types, a bare handle(null) does not compile as
 * ambiguous; callers must pass a typed value or cast.
 */
public interface DeviceEventHandler {

    void handle(BoardState state);

    void handle(BoardEvent event);

    void handle(BoardAlarm alarm);

    void handle(BoardError error);

    /**
     * DeviceInfo and DeviceState come from the ru.ralriro hardware model, separate from the board
     * types above, and get their own overloads.
     */
    void handle(DeviceInfo info);

    void handle(DeviceState state);

    void handle(ControllerState controllerState);

    /**
     * The parameter is named controllerState here too, but the type is ControllerLinesState, so
     * this overload is distinct from the one taking ControllerState.
     */
    void handle(ControllerLinesState controllerState);

    void handle(OperationDoneNotice notice);

    void handle(PostamatTask event);

    /**
     * Takes no argument, so it carries no data; what this call signals is defined only by the
     * implementation.
     */
    void handle();

    void handle(PostamatSession session);

    void handle(PostamatDeliveryOrderPayment payment);

    void handle(CellLock lock);

    void handle(CellSensor sensor);

    void handle(CellSensorEvent event);

    /**
     * Takes the same CellSensorEvent type as the handle overload above; a second method with the
     * same parameter type must have a different name, so this one is called release.
     */
    void release(CellSensorEvent result);

    void handle(PostamatDoor door);

    /**
     * Receives only an identifier; this overload cannot tell the implementation which kind of
     * entity the UUID refers to.
     */
    void handle(UUID uuid);

    void handle(InventoryCheck check);

    void handle(InventoryCheckResult checkResult);

    void handle(LuggagePaidDto dto);

    void handle(LuggagePaidOperationDto dto);

    void handle(LuggageExtensionPaidDto dto);

    void handle(CellEvent order);

    void handle(SaleDto dto);

    void handle(PostamatTaskResult postamatTask);

    /**
     * InterruptedException is checked, so every caller must catch or rethrow it; the meaning of
     * the int argument is not defined at this level.
     */
    StorageResult take(int i) throws InterruptedException;

    void handle(TerminalStatusDto status);

    void handle(FiscalReceiptDto receipt);

    void handle(BonusCardDto bonusCard);

    void handle(SbpOperationDto sbpOperationDto);

    void handle(EncashmentDto encashment);

    void handle(CancelPaymentDto dto);

    void handle(CourierVisitDto visit);

    void handle(TerminalErrorDto error);

    void handle(PointDeviceDocumentDto dto);

    void handle(MaintenanceEventDto maintenanceEvent);

    void handle(LoyaltyOperationDto dto);

    /**
     * Takes ExtPaymentOperationsDto, a plural operations type, while the SBP and loyalty overloads
     * take single-operation DTOs.
     */
    void handle(ExtPaymentOperationsDto dto);

    void handle(BoxOperationsDto boxOperationsDto);

}
