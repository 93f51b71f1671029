/*
 * Imitates the server connector for tests: each method of the AbstractConnector contract answers
 * locally with fixed data, an outcome drawn at random, or an outcome chosen by the input, and
 * never contacts a server. Several methods first sleep for two seconds, then pick a branch, report
 * it through the inherited notifyStatus (false on success branches, true on null, error or
 * exception branches) and log what they returned. The only shared state is one Random and one
 * logger, so methods need no call order and one call's random draw only shifts the sequence seen
 * by later calls. Upload-style methods log or ignore what they receive and report success, while
 * some others throw UnsupportedOperationException.
 */
package ru.torteza.srv.connector.stub;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.operation.OperationState;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.PaymentSource;
import ru.torteza.srv.api.card.CardCover;
import ru.torteza.srv.api.card.CardOperation;
import ru.torteza.srv.api.card.SaleConfirm;
import ru.torteza.srv.api.cbc.ActivationResult;
import ru.torteza.srv.api.cbc.ActivationResultType;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.communal.Calculation;
import ru.torteza.srv.api.communal.PayerId;
import ru.torteza.srv.api.communal.PayerResponse;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.fcontroller.FiscalControllerState;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.iface.NetworkDevice;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.api.oth.JammInfo;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.api.references.References;
import ru.torteza.srv.api.request.RequestResult;
import ru.torteza.srv.api.security.EnvRiskFactors;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.api.status.UpdateState;
import ru.torteza.srv.api.verify.VerifyResult;
import ru.torteza.srv.api.verify.VerifyResultType;
import ru.torteza.srv.connector.AbstractConnector;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ZReportInfo;
import ru.torteza.srv.connector.ws.stub.BonusResult;
import ru.torteza.srv.connector.ws.stub.BoxAmount;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.connector.ws.stub.BoxStatus;
import ru.torteza.srv.connector.ws.stub.EncashmentResult;
import ru.torteza.srv.connector.ws.stub.HoldResponse;

/**
 * The connector keeps no state per call, so two identical calls can end differently, because the
 * random-outcome methods draw from the shared generator.
 */
public final class StubConnector extends AbstractConnector {

	/**
	 * Unseeded, so the sequence of outcomes differs from run to run; every random-outcome method
	 * draws from this one instance.
	 */
	private Random random = new Random();
	/**
	 * Every outcome message, including the one written just before an exception, goes to this
	 * logger named "test".
	 */
	private Logger logger = Logger.getLogger("test");

	@Override
	public final CardCover[] getCardCovers(Service service)
			throws ConnectorException {
		// The delay comes before the branch is chosen, so every outcome, including the exception,
		// reaches the caller after about two seconds.
		pause();
		// A new array is built on each call, so a caller that changes the returned array does not
		// affect later calls.
		CardCover[] goods = { new CardCover(1, "Диалог 100", "dialog100.png", new Sum(100.0)),
				new CardCover(2, "Диалог 200", "dialog200.png", new Sum(200.0)),
				new CardCover(3, "Диалог 400", "dialog400.png", new Sum(400.0)) };
		int value;
		
		// nextInt(100) yields 0 to 99; values 6 to 99 (94 of 100 draws) return the three covers,
		// and values 0 to 5 reach the final else branch and throw.
		if ((value = random.nextInt(100)) > 5) {
			notifyStatus(false);
			logger.info("Возвращаю список карт");
			return goods;
		} else if (value > 30) {
			notifyStatus(true);
			logger.info("Возвращаю null");
			return null;
		} else if (value > 15) {
			notifyStatus(true);
			logger.info("Возвращаю пустой результат");
			return new CardCover[0];
		} else {
			notifyStatus(true);
			throwError();
			return null;
		}
	}

	@Override
	public final CardOperation processCard(Operation payment, CardCover cardCover)
			throws ConnectorException {
		pause();
		int value;
		// Split of the 100 draws: 71 to 99 (29) return a card, 21 to 70 (50) throw, and 0 to 20
		// (21) return null.
		if ((value = random.nextInt(100)) > 70) {
			notifyStatus(false);
			logger.info("Возвращаю карту");
			// The same cover and the same fixed fields come back every time; neither payment nor
			// cardCover is read.
			return new CardOperation(new CardCover(1, "Диалог 100",
					"dialog100.png", new Sum(100.0)), 10, "12312321312",
					"47914256465", "4564564564");
		} else if (value > 20) {
			notifyStatus(true);
			throwError();
			// The compiler cannot see that throwError always throws, so this unreachable return is
			// needed for the method to compile.
			return null;
		} else {
			notifyStatus(true);
			logger.info("Возвращаю null");
			return null;
		}
	}

	@Override
	public final boolean registerSales(SaleConfirm[] confirms)
			throws ConnectorException {
		logger.info("Получено подтверждение продажи карт:");
		for (SaleConfirm sc : confirms) {
			logger.info("  " + sc);
		}
		return true;
	}

	@Override
	public final ActivationResult acivateCashBackCard(String pin, Sum sum,
			Sum maxSum, int activationNumber) throws ConnectorException {
		pause();
		// The outcome depends only on which fixed twelve-digit string pin equals; sum, maxSum and
		// activationNumber are ignored. pin must be non-null, because calling equals on it would
		// otherwise throw NullPointerException.
		if (pin.equals("555655545555")) {	// Карта активирована
			notifyStatus(false);
			// Only the Ok branch fills the result: the second value is random.nextInt() + 1 and
			// the sum is random.nextInt(100000) + 1, which gives 1 to 100000.
			return new ActivationResult(ActivationResultType.Ok, random
					.nextInt() + 1, new Sum(random.nextInt(100000) + 1));
		} else if (pin.equals("167004220338")) {	// карта не существует
			notifyStatus(true);
			return new ActivationResult(ActivationResultType.NotExist, 0,
					new Sum(0));
		} else if (pin.equals("204912471657")) {
			notifyStatus(true);
			return new ActivationResult(ActivationResultType.Empty, 0,
					new Sum(0));
		} else if (pin.equals("136628552725")) {	// баланс карты
			notifyStatus(true);
			return new ActivationResult(ActivationResultType.ErrBalance, 0,
					new Sum(0));
		} else if (pin.equals("193985068244")) {
			notifyStatus(true);
			return new ActivationResult(ActivationResultType.ErrSum, 0,
					new Sum(0));
		} else if (pin.equals("166364154150")) {	// карта заблокирована
			notifyStatus(true);
			return new ActivationResult(ActivationResultType.ErrLocked, 0,
					new Sum(0));
		} else if (pin.equals("127644759259")) {
			notifyStatus(true);
			return new ActivationResult(ActivationResultType.ErrDealer, 0,
					new Sum(0));
		} else if (pin.equals("125081923923")) {	// отказ системы в разрешении
			notifyStatus(true);
			return new ActivationResult(ActivationResultType.ErrPermit, 0,
					new Sum(0));
		} else if (pin.equals("163040126978")) {	// ошибка связи
			notifyStatus(true);
			return new ActivationResult(ActivationResultType.ErrNetwork, 0,
					new Sum(0));
		} else {
			// Any pin not listed above gives null rather than a result type, so callers must check
			// for null.
			notifyStatus(true);
			return null;
		}
	}
	@Override
	public final ProcessingResult process(Operation operation) throws ConnectorException {
		int value;
		// No pause here, unlike the array overload. Values 31 to 99 (69 draws) give Ok, 16 to 30
		// (15) give Error, and 0 to 15 (16) throw.
		if ((value = random.nextInt(100)) > 30) {
			notifyStatus(false);
			logger.info("Вернул ProcessingResultType.Ok");
			return new ProcessingResult(ProcessingResultType.Ok);
		} else if (value > 15) {
			notifyStatus(true);
			logger.info("Вернул ProcessingResultType.Error");
			return new ProcessingResult(ProcessingResultType.Error);
		} else {
			notifyStatus(true);
			throwError();
			return null;
		}
	}
	
	@Override
	public final boolean process(Operation[] operations) throws ConnectorException {
		pause();
		int value;
		// Same thresholds as the single-operation overload: 69 draws return true, 15 return false
		// and 16 throw; the operations themselves are never read.
		if ((value = random.nextInt(100)) > 30) {
			notifyStatus(false);
			logger.info("Вернул true");
			return true;
		} else if (value > 15) {
			notifyStatus(true);
			logger.info("Вернул false");
			return false;
		} else {
			notifyStatus(true);
			throwError();
			// Unreachable, but required for compilation for the same reason as after the other
			// throwError calls.
			return false;
		}
	}

	@Override
	public final VerifyResult verify(Service service,
			Map<String, InputElement> data) throws ConnectorException {
		pause();
		// A null map or a missing "id1" key returns NotFound with a success status. A present
		// element whose value is null fails every comparison, because "10".equals(null) is false,
		// so it reaches the final else branch and returns null.
		if (data != null && data.get("id1") != null) {
			if ("10".equals(data.get("id1").getValue())) {
				notifyStatus(false);
				logger.info("Вернул Ок");
				return new VerifyResult(VerifyResultType.Ok);
			} else if ("11".equals(data.get("id1").getValue())) {
				notifyStatus(false);
				logger.info("Вернул ProviderPermit");
				return new VerifyResult(VerifyResultType.ProviderPermit);
			} else if ("12".equals(data.get("id1").getValue())) {
				notifyStatus(false);
				logger.info("Вернул NotFound");
				return new VerifyResult(VerifyResultType.NotFound);
			} else if ("13".equals(data.get("id1").getValue())) {
				// "13" is the only input that makes verify throw a ConnectorException.
				notifyStatus(true);
				throwError();
				return null;
			} else {
				notifyStatus(true);
				logger.info("Вернул Null");
				return null;
			}
		} else {
			notifyStatus(false);
			logger.info("Вернул NotFound");
			return new VerifyResult(VerifyResultType.NotFound);
		}
	}

	/* Simulates the delay of a server call */
	private static void pause() {
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
		}
	}

	private void throwError() throws ConnectorException {
		// The message is logged before the throw, so the log shows that an exception branch was
		// taken.
		logger.info("Выбросил исключение");
		throw new ConnectorException("exception");
	}

	@Override
	public final References getReferences() throws ConnectorException {
		this.notifyStatus(false);
		References ref = null;
		// A new, empty References is returned on every call.
		return ref = new References();
	}

	@Override
	public final boolean sendEvents(Event[] event) throws ConnectorException {
		this.notifyStatus(false);
		// Passes a fixed 500 to the inherited notifyRefVersion on every call; sendStatuses does
		// the same.
		this.notifyRefVersion(500);
		return true;
	}

	@Override
	public final boolean sendStatuses(DeviceStatus[] deviceStatus)
			throws ConnectorException {
		this.notifyStatus(false);
		this.notifyRefVersion(500);
		return true;
	}
	
	private static Menu getMenu() { return null; }
	
	/* We can receive money collections */
	@Override
	public final boolean sendMoneyCollection(MoneyCollection[] moneyCollection)
			throws ConnectorException {
		// The for-each loop needs a non-null array; each element is logged through its toString.
		logger.info("Получил инкассации");
		for(MoneyCollection mc : moneyCollection) {
			logger.info("  " + mc);
		}
		return true;
	}

	/* We can receive statistics */
	@Override
	public final boolean sendStatistics(Statistics[] statistics)
			throws ConnectorException {
		logger.info("Получили статистику");
		for(Statistics st : statistics) {
			logger.info("  " + st);
		}
		return true;
	}

	/*We can receive DeviceInfo */
	@Override
	public final boolean sendDeviceInfo(DeviceInfo[] deviceInfos)
			throws ConnectorException {
		logger.info("Получили информацию об устройствах");
		for(DeviceInfo di : deviceInfos) {
			logger.info("  " + di);
		}
		return true;
	}

	@Override
	public final Date ping() throws ConnectorException {
		// Always returns null; no server time is supplied.
		return null;
	}

	@Override
	public final void downloadImage(String img, File whereToSave)
			throws ConnectorException {
		// UnsupportedOperationException is unchecked, so callers that only catch
		// ConnectorException do not catch it.
		throw new UnsupportedOperationException("Not supported yet.");
	}
	

	@Override
	public final boolean sendModemState(ModemState state)
			throws ConnectorException {
		logger.info("Получено состояние модема: " + state);
		return true;
	}

	@Override
	public final boolean sendFiscalControllerState(FiscalControllerState state)
			throws ConnectorException {
		logger.info("Получено состояние фискального контроллера: " + state);
		return true;
	}

	@Override
	public final boolean sendFiscalInfoState(FiscalInfo state)
			throws ConnectorException {
		logger.info("Получено состояние фискального регистратора: " + state);
		return true;
	}

	@Override
	public final boolean sendNetworkDevices(NetworkDevice[] devices)
			throws ConnectorException {
		// Like the other methods below that just return true, this one reports success without
		// reading its argument.
		return true;
	}

	@Override
	public final boolean commandConfirm(CommandResult[] commandResults)
			throws ConnectorException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public final void downloadFile(String img, File whereToSave)
			throws ConnectorException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

    @Override
    public final boolean demand(Demand[] text) {
        return true;
    }

    @Override
    public final boolean sendSpace(int space) throws ConnectorException {
        return true;
    }

    @Override
    public final boolean sendJamm(JammInfo[] jammInfo) throws ConnectorException {
        return true;
    }

    @Override
    public final boolean sendAdvStatistics(AdvStatistic[] statistics) throws ConnectorException {
        return true;
    }

    @Override
    public final RequestResult request(Service service, Map<String, InputElement> data) throws ConnectorException {
        // Always reports error code 0; service and data are not read.
        RequestResult rr = new RequestResult();
        rr.setError(0);
        return rr;
    }

    @Override
    public final long getBalance(short idPerson) throws ConnectorException {
        return 0;
    }

    @Override
    public final MoneyCollection[] getCollections() throws ConnectorException {
        return null;
    }

    @Override
    public final PayerResponse getPayerId(Map<String, String> form) {
        return null;
    }

    @Override
    public final Calculation getCalculations(PayerId payerId) {
        return null;
    }


    @Override
    public final boolean processGroup(GroupOperation[] operations) throws ConnectorException {
        return true;
    }

    @Override
    public final boolean sendNetworkStatistics(NetworkStatistics[] statistics) throws ConnectorException {
        return true;
    }

    @Override
    public final PayerResponse getPayerId(Map<String, String> form, int service) throws ConnectorException {
        return null;
    }

    @Override
    public final boolean sendActivateStatus(CbcStatus[] status) throws ConnectorException {
        return true;
    }

    @Override
    public final boolean sendUpdateState(UpdateState state) throws ConnectorException {
        return true;
    }

    @Override
    public final Operation checkCopy(long idOperation, String pin) throws ConnectorException {
        // Returns a new, empty Operation whatever idOperation and pin are.
        return new Operation();
    }

    @Override
    public final Response<Data> request(RequestData data) throws ru.torteza.input.model.advanced.actions.request.ConnectorException {
        return null;
    }

    @Override
    public final FindOperationResult findOperation(Short point, Integer checkNumber, String date, String account, Integer sum) throws ConnectorException {
        // From here the lookup, bonus, box, report and risk methods throw instead of returning;
        // callers must avoid them or catch the unchecked exception.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final FindOperationResult findOperationAdv(String bigCheckNumber, String date, String account, Integer sum) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final VerifyResult forceVerify(Service service, Map<String, InputElement> data) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final boolean sendSystemInfo(SystemInfo[] infos) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final int getPaymentsAmount(String account, int serviceId, Short pointId, int promoId, int sum, Date lastPayment) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final BonusResult registerBonus(String account, int idBonus, int sum, Date lastPayment) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final int useBonus(String account) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final OperationState[] processWithResult(Operation[] operations) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final boolean sendBoxInfos(BoxInfo[] infos) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final boolean sendBoxAmounts(BoxAmount[] amounts) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final boolean sendBoxStatuses(BoxStatus[] statuses) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final boolean sendZReportInfos(ZReportInfo[] infos) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final void checkServerAddresses() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final boolean sendEnvRiskFactors(EnvRiskFactors erf) throws ConnectorException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public final boolean sendEncashmentResult(EncashmentResult result) throws ConnectorException {
        // Unlike the other accepting methods around it, this one logs the received result before
        // reporting success.
        logger.info("Отправляю EncashmentResult: " + result);
        return true;
    }

    @Override
    public final HoldResponse hold(String session, PaymentSource paymentSource, Sum sum, short idService, String pma, String token, Map<String, InputElement> attr) throws ConnectorException {
        // No hold is simulated; callers always receive null.
        return null;
    }

	@Override
	public final boolean sendCloseDayReports(CloseDayReport[] closeDayReports) throws ConnectorException {
		// Returns false, unlike the other send methods, which return true.
		return false;
	}
}
