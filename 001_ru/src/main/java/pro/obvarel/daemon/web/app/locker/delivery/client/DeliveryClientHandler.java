/*
 * Serves the customer side of a parcel locker: find a parcel by code, pay if an amount is due,
 * then open the cells that hold lines not yet handed out. searchParcel stores the found operation
 * in the session under "operation", and openCells, getPaymentInfo, initPayment and submitRating
 * read it back, so a search must come first. Opening sends one job to the locker controller, waits
 * for a state per cell, marks lines in opened cells delivered and notifies the server. The payment
 * callback marks the operation paid and forwards a receipt, which lets a later openCells proceed.
 */
package pro.obvarel.daemon.web.app.locker.delivery.client;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.daemon.ServiceLocator;
import pro.obvarel.daemon.module.payment.Order;
import pro.obvarel.daemon.module.payment.PaymentGateway;
import pro.obvarel.daemon.module.payment.PaymentModuleException;
import pro.obvarel.daemon.module.payment.PaymentRequest;
import pro.obvarel.daemon.module.payment.PrintResult;
import pro.obvarel.daemon.module.payment.handler.PaymentResultHandler;
import pro.obvarel.daemon.references.ReferenceStore;
import pro.obvarel.daemon.web.app.AbstractSessionHandler;
import pro.obvarel.daemon.web.app.AppRegistry;
import pro.obvarel.daemon.web.app.SessionContext;
import pro.obvarel.daemon.web.app.SessionType;
import pro.obvarel.daemon.web.app.locker.CellOpener;
import pro.obvarel.daemon.web.app.locker.LockerResultCollector;
import pro.obvarel.daemon.web.app.session.SessionLease;
import pro.obvarel.daemon.webserver.HttpRequest;
import pro.obvarel.daemon.webserver.RequestContext;
import pro.obvarel.daemon.webserver.handler.HandlerException;
import pro.obvarel.daemon.webserver.handler.HandlerResponse;
import pro.obvarel.json.JsonSyntaxException;
import pro.obvarel.model.point.postamat.OperationDoneNotice;
import pro.obvarel.model.point.postamat.order.CellLock;
import pro.obvarel.model.point.postamat.order.PostamatDeliveryOrderPayment;
import pro.obvarel.model.point.postamat.operation.OperationLine;
import pro.obvarel.model.point.postamat.operation.PostamatClientOperation;
import pro.obvarel.model.point.postamat.door.PostamatDoorDto;
import pro.obvarel.model.point.postamat.task.PostamatTask;
import pro.obvarel.model2.sale.SaleReceipt;
import pro.obvarel.model2.sale.cart.CartItemDtoBuilder;
import pro.obvarel.model2.sale.payment.PaymentDto;
import pro.obvarel.model2.sale.product.ProductBuilder;
import pro.obvarel.storage.DeviceEventHandler;

import ru.torteza.daemon.alert.Alerts;
import ru.torteza.locker2.CellAddress;
import ru.torteza.locker2.LineState;
import ru.torteza.locker2.LockerController;
import ru.torteza.locker2.OpenJob;
import ru.torteza.locker2.TortezaLockerException;

/**
 * Клиентская часть постамата
 *
 */
public class DeliveryClientHandler extends AbstractSessionHandler {
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    private final ReferenceStore references;
    /**
     * Locker controller that receives open jobs; openCells and getParcel block on a collector
     * until it reports a state for each cell.
     */
    private final LockerController lockerDevice;
    private final CellOpener cellOpener;
    private final DeliveryService deliveryService;
    /**
     * Outbound channel to the server: ratings, completion notices, payment receipts and PIN cell
     * locks are passed to its handle method.
     */
    private final DeviceEventHandler serverConnection;
    /**
     * Resolves a code query to a client operation; a null result is answered as not found.
     */
    private final OperationLookup operationLookup;
    private final PaymentGateway paymentGateway;

    public DeliveryClientHandler(AppRegistry appRegistry,
                                 RequestContext requestContext,
                                 ReferenceStore references,
                                 LockerController lockerDevice,
                                 DeliveryService deliveryService,
                                 DeviceEventHandler serverConnection,
                                 PaymentGateway paymentGateway,
                                 OperationLookup operationLookup) {
        super(appRegistry, requestContext, SessionType.DELIVERY_CLIENT);
        this.references = references;
        this.lockerDevice = lockerDevice;
        // Built around the same controller, so openings by PIN reach the same device as openings
        // by code.
        this.cellOpener = new CellOpener(this.lockerDevice);
        this.deliveryService = deliveryService;
        this.serverConnection = serverConnection;
        this.operationLookup = operationLookup;
        this.paymentGateway = paymentGateway;
    }

    /**
     * Routes query-string requests by exact path; a missing parameter reaches the methods as null.
     * The payment path here only reports the amount, while the same path with a body starts the
     * payment.
     */
    @Override
    public HandlerResponse<?> dispatchWithQuery(HttpRequest request, Map<String, String> query) throws HandlerException {
        switch (request.getPath()) {
            //Поиск операции
            case "/obvarel/local/app/locker/delivery/order/search":
                return searchParcel(request.getSession(), query.get("type"), query.get("code"), query.get("token"));
            case "/obvarel/local/app/locker/delivery/order/give":
                return openCells(request.getSession());
            case "/obvarel/local/app/locker/delivery/order/get":
                return getParcel(request.getSession(), query.get("type"), query.get("code"), query.get("token"));
            case "/obvarel/local/app/locker/delivery/order/payment":
                return getPaymentInfo(request.getSession());
            default:
                return HandlerResponse.UNKNOWN_REQUEST;
        }
    }

    /**
     * Routes requests with a body; a JSON syntax error from parsing becomes a HandlerException.
     * The payment path ignores the body and works only from the operation stored in the session.
     */
    @Override
    public HandlerResponse<?> dispatchWithBody(HttpRequest request, String data) throws HandlerException {
        try {
            switch (request.getPath()) {
                case "/obvarel/local/app/locker/delivery/order/payment":
                    return initPayment(request.getSession());
                case "/obvarel/local/app/locker/delivery/cell/open-by-pin":
                    return openCellByPin(request.getSession(), DeliveryService.fromJson(data, OpenCellByPin.class));
                case "/obvarel/local/app/locker/delivery/order/rate":
                    return submitRating(request.getSession(), DeliveryService.fromJson(data, Rating.class));
                default:
                    return HandlerResponse.UNKNOWN_REQUEST;
            }
        } catch (JsonSyntaxException ex) {
            throw new HandlerException(ex);
        }
    }

    /**
     * Forwards a rating for the stored operation as a task tagged with the session id; without a
     * prior search it answers NOT_ALLOWED rather than INVALID_STATE.
     */
    private HandlerResponse<Void> submitRating(SessionContext session, Rating rating) {
        PostamatClientOperation operation = session.get("operation", PostamatClientOperation.class);
        if(operation == null) return HandlerResponse.NOT_ALLOWED;
        logger.info("Set rating: {}", rating);
        serverConnection.handle(new PostamatTask(session.getId(), operation.getOperationId(), rating.getRating()));
        return HandlerResponse.OK;
    }

    /**
     * Validates the query and looks up the operation. The code type defaults to 2 when absent,
     * must parse as an integer and fall in 0..3, and type 3 also needs a non-blank token; a blank
     * code is rejected before the type range is checked.
     */
    private HandlerResponse<?> searchParcel(SessionContext session, String codeType, String code, String token) throws HandlerException {
        logger.info("Search parcel by code");
        logger.info("Session: {}, code: {}", session.getId(), code);

        int codeTypeInt = 2;

        if(codeType != null) {
            try {
                codeTypeInt = Integer.parseInt(codeType);
            } catch (NumberFormatException ex) {
                throw new HandlerException(ex);
            }
        }

        if (code != null && !code.isBlank()) {
            if(codeTypeInt >= 0 && codeTypeInt <= 3) {
                if(codeTypeInt == 3 && (token == null || token.isBlank())) {
                    throw new HandlerException("Param `token` must be set");
                }

                // undelivered turns an operation whose lines are all handed out into null, so a
                // repeat search for a finished parcel is answered as not found.
                PostamatClientOperation operation = undelivered(operationLookup.findOperation(new ParcelQuery(codeTypeInt, code, token)));
                // Stored even when null, so a failed search clears any operation kept from an
                // earlier search and later steps see no operation.
                session.put("operation", operation);

                if (operation == null) {
                    logger.error("Operation is not found");
                    return OPERATION_NOT_FOUND;
                } else {
                    logger.info("Found operation: {}", operation);
                    long sum = operation.getAmountSum();
                    // The reported sum is zero when nothing is due: for example, an operation with
                    // amount 15000 that deliveryService already reports paid is answered with 0.
                    if(!isPaymentRequired(operation)) sum = 0;
                    return new HandlerResponse<>(new DeliveryInfo(operation.getPostOperationBiometry(), sum));
                }
            } else {
                throw new HandlerException("Param `type` has wrong value: " + codeTypeInt);
            }

        } else {
            throw new HandlerException("Param `code` must be set");
        }

    }

    /**
     * Opens every cell that still holds an undelivered line of the stored operation. The operation
     * is rechecked with undelivered, so a second call after all lines were opened answers
     * INVALID_STATE.
     */
    private HandlerResponse<?> openCells(SessionContext session) {
        PostamatClientOperation operation = undelivered(session.get("operation", PostamatClientOperation.class));
        if(operation == null) return HandlerResponse.INVALID_STATE;

        // Held until the finally block below; the payment-required path releases it itself because
        // it returns before the try.
        final SessionLease lease = session.getLocks().acquire("DeliveryClientHandlerParcel");

        if(isPaymentRequired(operation)) {
            logger.error("Payment require");
            lease.release();
            // Code 121 with HTTP 400 carries the full amount so the client can move on to payment;
            // nothing is opened.
            return new HandlerResponse<>(121, HttpURLConnection.HTTP_BAD_REQUEST, "Требуется оплата", new PaymentInfo(operation.getAmountSum()));
        }

        // A TreeSet keeps each address once when several lines share a door, while the multimap
        // keeps every line per address so one OPEN state marks them all. Delivered lines are
        // skipped, so a retry opens only the cells still pending.
        TreeSet<CellAddress> cellIds = new TreeSet<>();
        MultiValuedMap<CellAddress, OperationLine> operations = new ArrayListValuedHashMap<>();
        for (OperationLine operationLine : operation.getParcelOperations()) {
            if (deliveryService.isLineDelivered(operationLine)) continue;
            // The cell address is the controller number and line number taken from the door's
            // contacts.
            CellAddress cellId = new CellAddress(operationLine.getDoor().getDoorContacts().getControllerNumber(), operationLine.getDoor().getDoorContacts().getLineNumber());
            cellIds.add(cellId);
            operations.put(cellId, operationLine);
        }
        try {
            LockerResultCollector collector = new LockerResultCollector();
            logger.info("Try to add open job");
            // addJob queues the job; awaitResult then blocks this request thread until the
            // collector holds the device's per-address result.
            lockerDevice.addJob(new OpenJob(session.getId(), cellIds, collector));
            logger.info("Success, wait for result");

            Map<CellAddress, ru.torteza.locker2.LineState> result = collector.awaitResult();
            logger.info("Device result result: {}", result);
            List<OpenCellsResult.Item> openResult = new LinkedList<>();
            Set<Long> operationLineIds = new TreeSet<>();
            for (Map.Entry<CellAddress, LineState> e : result.entrySet()) {
                Collection<OperationLine> lines = operations.get(e.getKey());
                logger.info("    {} -> {}", lines, e.getValue());
                // Stays null for a cell that did not open, so the item for a failed cell carries
                // no door.
                PostamatDoorDto door = null;
                if(e.getValue() == LineState.OPEN) {
                    for (OperationLine line : lines) {
                        door = line.getDoor();
                        operationLineIds.add(line.getId());
                        deliveryService.markLineDelivered(operation, line);
                    }
                } else {
                    Alerts.report("Client: locker failed on operation: " + operations.get(e.getKey()));
                }
                openResult.add(new OpenCellsResult.Item(door, e.getValue() == LineState.OPEN));
            }

            // The server is told only when at least one line was opened; the notice lists exactly
            // the opened line ids together with both operation ids.
            if(!operationLineIds.isEmpty()) {
                logger.info("Notify server");
                serverConnection.handle(new OperationDoneNotice(
                        session.getId(), operation.getOperationId(),
                        operation.getPostOperationId(), operationLineIds));
            } else {
                logger.error("No open doors, noting send to server");
            }

            return new HandlerResponse<>(new OpenCellsResult(openResult));
        } catch (TortezaLockerException e) {
            logger.error("Locker error", e);
            return DEVICE_ERROR;
        } catch (InterruptedException e) {
            logger.error("Interrupted");
            Thread.currentThread().interrupt();
            return DEVICE_ERROR;
        } finally {
            lease.release();
        }
    }

    /**
     * Marked deprecated; a single-step form that validates like searchParcel and then opens like
     * openCells in one request. Here the lease is taken before the lookup, so the not-found and
     * payment-required returns each release it before leaving; the looked-up operation, null
     * included, is stored in the session as in searchParcel.
     */
    @Deprecated
    private HandlerResponse<Void> getParcel(SessionContext session, String codeType, String code, String token) throws HandlerException {
        logger.info("Try to get parcel by code");
        logger.info("Session: {}, code: {}", session.getId(), code);

        int codeTypeInt = 2;

        if(codeType != null) {
            try {
                codeTypeInt = Integer.parseInt(codeType);
            } catch (NumberFormatException ex) {
                throw new HandlerException(ex);
            }
        }

        if (code != null && !code.isBlank()) {
            if(codeTypeInt >= 0 && codeTypeInt <= 3) {
                if(codeTypeInt == 3 && (token == null || token.isBlank())) {
                    throw new HandlerException("Param `token` must be set");
                }

                final SessionLease lease = session.getLocks().acquire("DeliveryClientHandlerParcel");

                PostamatClientOperation operation = undelivered(operationLookup.findOperation(new ParcelQuery(codeTypeInt, code, token)));
                session.put("operation", operation);

                if (operation == null) {
                    logger.error("Operation is not found");
                    lease.release();
                    return OPERATION_NOT_FOUND;
                }

                if(isPaymentRequired(operation)) {
                    logger.error("Payment require");
                    lease.release();
                    return new HandlerResponse<>(121, HttpURLConnection.HTTP_BAD_REQUEST, "Требуется оплата", new PaymentInfo(operation.getAmountSum()));
                }

                TreeSet<CellAddress> cellIds = new TreeSet<>();
                MultiValuedMap<CellAddress, OperationLine> operations = new ArrayListValuedHashMap<>();
                for (OperationLine operationLine : operation.getParcelOperations()) {
                    if (deliveryService.isLineDelivered(operationLine)) continue;
                    CellAddress cellId = new CellAddress(operationLine.getDoor().getDoorContacts().getControllerNumber(), operationLine.getDoor().getDoorContacts().getLineNumber());
                    cellIds.add(cellId);
                    operations.put(cellId, operationLine);
                }
                try {
                    LockerResultCollector collector = new LockerResultCollector();
                    logger.info("Try to add open job");
                    lockerDevice.addJob(new OpenJob(session.getId(), cellIds, collector));
                    logger.info("Success, wait for result");

                    Map<CellAddress, ru.torteza.locker2.LineState> result = collector.awaitResult();
                    logger.info("Device result result: {}", result);
                    List<OpenCellsResult.Item> openResult = new LinkedList<>();
                    Set<Long> operationLineIds = new TreeSet<>();
                    for (Map.Entry<CellAddress, LineState> e : result.entrySet()) {
                        Collection<OperationLine> lines = operations.get(e.getKey());
                        logger.info("    {} -> {}", lines, e.getValue());
                        PostamatDoorDto door = null;
                        if (e.getValue() == LineState.OPEN) {
                            for (OperationLine line : lines) {
                                door = line.getDoor();
                                operationLineIds.add(line.getId());
                                deliveryService.markLineDelivered(operation, line);
                            }
                        } else {
                            Alerts.report("Client: locker failed on operation: " + operations.get(e.getKey()));
                        }
                        openResult.add(new OpenCellsResult.Item(door, e.getValue() == LineState.OPEN));
                    }

                    if (!operationLineIds.isEmpty()) {
                        logger.info("Notify server");
                        serverConnection.handle(new OperationDoneNotice(
                                session.getId(), operation.getOperationId(),
                                operation.getPostOperationId(), operationLineIds));
                    } else {
                        logger.error("No open doors, noting send to server");
                    }

                    return new HandlerResponse<>(new OpenCellsResult(openResult));
                } catch (TortezaLockerException e) {
                    logger.error("Locker error", e);
                    return DEVICE_ERROR;
                } catch (InterruptedException e) {
                    logger.error("Interrupted");
                    Thread.currentThread().interrupt();
                    return DEVICE_ERROR;
                } finally {
                    lease.release();
                }
            } else {
                throw new HandlerException("Param `type` has wrong value: " + codeTypeInt);
            }

        } else {
            throw new HandlerException("Param `code` must be set");
        }
    }




    /**
     * The operation while it has a line not handed out yet, else null (as not found).
     */
    private PostamatClientOperation undelivered(PostamatClientOperation operation) {
        if (operation == null) return null;
        // An operation with no parcel lines also ends as null, because the loop never returns it.
        for (OperationLine line : operation.getParcelOperations()) {
            if (!deliveryService.isLineDelivered(line)) return operation;
        }
        logger.info("Operation {} is handed out", operation.getOperationId());
        return null;
    }

    /**
     * Payment is needed only when the operation carries an amount and deliveryService does not
     * report it paid; PaymentFinishHandler calls markPaid, which this check then reads through
     * isPaid.
     */
    private boolean isPaymentRequired(PostamatClientOperation operation) {
        if(operation.hasAmountSum()) {
            if(deliveryService.isPaid(operation)) {
                return false;
            } else {
                logger.info("Payment require, sum={}", operation.getAmountSum());
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Answers the amount due for the stored operation; a missing operation and one with nothing to
     * pay both give INVALID_STATE.
     */
    private HandlerResponse<?> getPaymentInfo(SessionContext session) {
        PostamatClientOperation operation = session.get("operation", PostamatClientOperation.class);
        if(operation == null) return HandlerResponse.INVALID_STATE;

        if(!isPaymentRequired(operation)) return HandlerResponse.INVALID_STATE;

        return new HandlerResponse<>(new PaymentInfo(operation.getAmountSum()));
    }

    /**
     * Starts payment for the stored operation's amount with a fresh operation id and access code.
     * On success the lease goes to the callback and is not released here, so it stays held after
     * this response; if the gateway throws PaymentModuleException the lease is released and the
     * error wrapped.
     */
    private HandlerResponse<Void> initPayment(SessionContext session) throws HandlerException {
        PostamatClientOperation operation = session.get("operation", PostamatClientOperation.class);
        if(operation == null) return HandlerResponse.INVALID_STATE;

        if(!isPaymentRequired(operation)) return HandlerResponse.INVALID_STATE;

        logger.info("Init payment: {}", operation.getAmountSum());

        SessionLease lease = null;
        try {
            lease = session.getLocks().acquire("DeliveryClientHandlerPay");

            long operationId = ServiceLocator.getOperationIdGenerator().nextId();
            logger.info("Operation Id: {}", operationId);

            // Six characters drawn from SecureRandom, limited to letters and digits by the two
            // true flags; it is logged only as generated and later attached to the receipt.
            String accessCode = RandomStringUtils.random(6, 0, 0, true, true, null, new SecureRandom());
            logger.info("Access code generated");

            PaymentFinishHandler callback = new PaymentFinishHandler(operationId, accessCode, session, operation, lease);
            paymentGateway.startPayment(new PaymentRequest(operationId, null, accessCode, buildOrder(operation), callback, null, null,null,null));

            logger.info("Success!");

            return HandlerResponse.OK;
        } catch (PaymentModuleException ex) {
            lease.release();
            throw new HandlerException(ex);
        }
    }


    /**
     * Builds a one-line order whose single item, quantity 1, is priced at the operation's whole
     * amount; the order's other three numbers are passed as zero.
     */
    private Order buildOrder(PostamatClientOperation operation) {
        List items = new LinkedList<>();
        items.add(new CartItemDtoBuilder(
            new ProductBuilder("Stub", 1, 6, operation.getAmountSum())
            .setQuantity(1)
            .build(),
            operation.getAmountSum(),
            1000)
            .build()
        );

        return new Order (items, 0,0, 0);
    }

    /**
     * Payment callback bound to one payment attempt; as an inner class it uses the handler's
     * deliveryService and serverConnection. The lease given to the constructor is handed to
     * PaymentResultHandler.
     */
    private class PaymentFinishHandler extends PaymentResultHandler {
        private final long operationId;
        private final String accessCode;
        private final SessionContext session;
        private final PostamatClientOperation operation;

        public PaymentFinishHandler(long operationId, String accessCode, SessionContext session, PostamatClientOperation operation, SessionLease lease) {
            super(lease);
            this.operationId = operationId;
            this.accessCode = accessCode;
            this.session = session;
            this.operation = operation;
        }

        /**
         * Marks the operation paid before sending, so isPaymentRequired turns false even if the
         * send throws; the receipt pairs the payment operation id and access code with the client
         * operation id.
         */
        @Override
        public void onFinish(PaymentDto status, PrintResult printResult) {
            log.info("On finish, payment: {}", status);
            deliveryService.markPaid(operation);
            serverConnection.handle(new PostamatDeliveryOrderPayment(
                session.getId(), operation.getOperationId(), new SaleReceipt(operationId, session.getId(), status).withAccessCode(accessCode).build()
            ));

            log.info("Success\n\n");
        }
    }


    /**
     * Opens one door chosen by the client for a PIN code, independent of any operation stored in
     * the session. On success the server gets a CellLock with the PIN id and the door id narrowed
     * to int; on failure an alert is raised and DEVICE_ERROR returned.
     */
    private HandlerResponse<?> openCellByPin(SessionContext session, OpenCellByPin openCellByPin) {
        logger.info("Try to open cell: {}", openCellByPin);
        boolean open = cellOpener.open(session.getId(), openCellByPin.getDoor());
        logger.info("Opened: {}", open);
        if(open) {
            serverConnection.handle(new CellLock(session.getId(), openCellByPin.getPinCodeId(), openCellByPin.getDoor().getId().intValue()));
        } else {
            Alerts.report("Can't open cell by pin: " + openCellByPin);
        }
        return open ? HandlerResponse.OK : DEVICE_ERROR;
    }
}
