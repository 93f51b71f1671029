/*
 * Keeps a self-service session's payment operation and cash keeper in the session context, under
 * the keys "op" and "keeper". Handlers read the operation only after it has been stored. The
 * keeper is either reused or built on demand from the app config.
 */
package pro.obvarel.daemon.web.app.selfservice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.daemon.app.AppContext;
import pro.obvarel.daemon.module.payment.cash.CashKeeper;
import pro.obvarel.daemon.web.app.SessionContext;
import pro.obvarel.daemon.webserver.handler.HandlerException;

class SessionHelper {

    private static final Logger LOG = LoggerFactory.getLogger(SessionHelper.class.getName());

    /**
     * Throws a HandlerException naming the operation-start route when no operation is stored, so
     * callers always get a non-null result.
     */
    public static PaymentOperation getOperation(SessionContext sc) throws HandlerException {
        PaymentOperation op = sc.get("op", PaymentOperation.class);
        if (op == null) {
            throw new HandlerException("Use first: " + SelfServiceRoutes.OPERATION_START);
        }
        return op;
    }

    public static boolean isOperationAbsent(SessionContext sc) {
        return sc.get("op", PaymentOperation.class) == null;
    }

    public static void storeOperation(SessionContext sc, PaymentOperation op) {
        sc.put("op", op);
    }

    /**
     * When create is false, a missing keeper is an error. When create is true, the new keeper is
     * stored, so later calls in the same session get the same instance.
     */
    public static CashKeeper getOrCreateKeeper(SessionContext sc, boolean create) throws HandlerException {
        CashKeeper keeper = sc.get("keeper", CashKeeper.class);
        if (keeper == null) {
            if (create) {
                keeper = new CashKeeper(AppContext.getConfig());
                sc.put("keeper", keeper);
            } else {
                throw new HandlerException("Keeper is not exist. Make cash/accept/enable first");
            }
        }

        LOG.info("Keeper: sum={}, content={}", keeper.getSum(), keeper);
        return keeper;
    }

}
