/*
 * Static helpers that log packs, split totals into chunks and distribute a computed output sum
 * across the payments of a Pack. splitPaymentSum and splitOperationSumByDivide break a total into
 * pieces, distributeSum assigns an output sum according to the pack's distribution type, and
 * applyCalculatedSums copies per-payment calculation results onto payments. applyCalculatedSums
 * and splitPaymentSum read and change Session.getInstance().getPack() instead of a pack argument,
 * so they act on shared session state. All log output goes to the "pay" logger.
 */
package ru.torteza.module;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;
import ru.torteza.service.comission.SumResult;

public final class PackPayments {

	
    private static Logger log = Logger.getLogger("pay");

    private PackPayments() {
    	throw new IllegalStateException("Utility class");
    }
    
	/**
	 * Adds up every non-null operation sum and returns null rather than an empty Sum when the
	 * total is empty, including when the pack has no payments.
	 */
	public static Sum totalOperationSum(Pack pack) {
		Sum res = new Sum();
		for (Payment payment : pack.getPayments()) {
			if (payment.getOperationSum() != null) {
				res = res.add(payment.getOperationSum());
			}
		}
		if (res.isEmpty()) {
			return null;
		}

		return res;
	}

	/**
	 * Looks up "payback.<type>" in the messages bundle; any exception, such as a missing bundle or
	 * key, falls back to the text "type <n>".
	 */
	public static String getPaybackTypeMessage(int paybackType) {
		try {
			return ResourceBundle.getBundle("ru.torteza.module.messages").getString("payback." + paybackType);
		} catch (Exception ex) {
			return "type " + paybackType;
		}		
	}

	@SuppressWarnings("unused")
	private static String getPaybackMessage(Pack pack) {
		return getPaybackTypeMessage(pack.getPaybackType());
	}
	
	
	private static String getPaymentTypeMessage(Pack pack) {
		try {
			return ResourceBundle.getBundle("ru.torteza.module.messages").getString("payment." + pack.getPaymentType());
		} catch (Exception ex) {
			return "type " + pack.getPaymentType();
		}
	}
	
	/**
	 * Tool codes 0 to 4 map to fixed names; any other code gives "-".
	 */
	public static String getPaymentToolName(int pt){
		if( pt == 0)
			return "CASH";
		else if( pt == 1)
			return "CBC";
		else if( pt == 2)
			return "BANKCARD";
		else if( pt == 3)
			return "BANKCARD_OTHER";
		else if( pt == 4)
			return "KEEPER";
		else
			return "-";
	}
	
	/**
	 * Writes a framed block of the pack's fields, printing "-" or "null" in place of absent
	 * service, commission, fee, keepers and sum result.
	 */
	public static void logPack(String title, Pack pack){
		log.info(">--------------------------------------------------------------------------");
		log.info("----- " + title);
		log.info("Pack date: " + pack.getDate() + (pack.isTimeout() ? ", by timeout" : ""));
		log.info("Payment type: " + getPaymentTypeMessage(pack));
		log.info("Payback type: " + getPaybackTypeMessage(pack.getPaybackType()));
		log.info("Payment tool: " + getPaymentToolName(pack.getPaymentTool()));
		log.info("Service     : " + (pack.getService()==null ? "-":pack.getService().getName()+", "+pack.getService().getId()));
		log.info("Commission  : " + (pack.getCommission()==null?"-":pack.getCommission()));
		log.info("Provider fee: " + (pack.getProviderFee()==null?"-":pack.getProviderFee()));
		log.info("Sum result  : " + pack.getSumResult());
		for(Payment payment: pack.getPayments()){
			logPayment(payment);
		}
		if(pack.getKeeper()!=null)
			log.info("Payment keeper   : " + pack.getKeeper().getSum() + ", " + pack.getKeeper());
		else
			log.info("Payment keeper   : -");
		if(pack.getChange()!=null)
			log.info("Change keeper   : " + pack.getChange().getSum() + ", " + pack.getChange());
		else
			log.info("Change keeper   : -");
		log.info("Change   : " + (pack.getSumResult()==null?"null":pack.getSumResult().getChange()));
		log.info("Cash back card: " + pack.getCbc());
		// Cashless data is logged only for tool code 2, which getPaymentToolName reports as
		// BANKCARD.
		if(pack.getPaymentTool() == 2)
			log.info("Cashless data: " + pack.getCashlessData());
		log.info("Holding sessions count: " + (pack.getHoldSessions()==null?"0":pack.getHoldSessions().size()));
		log.info("<----------------------------");
	}
	
	@SuppressWarnings("unchecked")
	private static void logPayment(Payment payment) {
		if(payment == null)
			return;
		
		log.info("Payment: id="+ payment.getId() + ", doc="+ payment.getDoc() + ", date=" + payment.getDate());
		log.info("    Operation sum  : " + (payment.getOperationSum()==null?"-":payment.getOperationSum()));
		log.info("    Amount         : " + payment.getSumOut());
		log.info("    Data:");
		if(payment.getData() != null){

			for(Iterator it = payment.getData().values().iterator(); it.hasNext();){
				Object el = it.next();
				if(el instanceof InputElement){
					InputElement ie = (InputElement)el;
					// flag 2048 marks values that must be logged masked
					if(ie.hasFlag(2048)){
						log.info("        " + ie.getKey() + ":" + ie.getKeyTitle() + " = " + ie.getMaskedValue());
					}else{
						log.info("        " + ie.getKey() + ":" + ie.getKeyTitle() + " = " + ie.getValue() + ":" + ie.getValueTitle());
					}
				}else{
					log.info("        " + el);
				}
			}
		}
		log.info("*");
		
	}
	
	
	/**
	 * In "uniform" mode the output is split evenly by integer division. With an output of 1000 and
	 * 3 payments, each payment gets 333 and the leftover 1 is added to the first payment. The pack
	 * must hold at least one payment here.
	 */
	public static void distributeSum(Pack pack, SumResult resultSum) {
		Sum sum = resultSum.getOut();

		if ("uniform".equals(pack.getSumDistributionType())) {
			Sum lSum = new Sum(sum.getBasicSum() / pack.getPayments().size());
			for (Payment payment : pack.getPayments()) {
				payment.setSumOut(lSum);
				sum = sum.sub(lSum);
			}

			if (!sum.isEmpty()) {
                Payment payment = pack.getPayments().get(0);
				payment.setSumOut(payment.getSumOut().add(sum));
			}
		} else {
			// Other modes fill the payments that have a non-empty operation sum, in list order.
			// Each payment gets its operation sum, or whatever remains if that is not larger. With
			// an output of 250 and operation sums of 100, 100 and 100, the payments get 100, 100
			// and 50. Once nothing remains, the loop stops, and later payments keep their previous
			// sumOut.
			for (Payment payment : pack.getPayments()) {
				if (payment.getOperationSum() != null
						&& !payment.getOperationSum().isEmpty()) {
					if (!sum.isEmpty()) {
						if (sum.compareTo(payment.getOperationSum()) > 0) {
							payment.setSumOut(payment.getOperationSum());
							sum = sum.sub(payment.getSumOut());
						} else {
							payment.setSumOut(sum);
							sum = new Sum();
						}
					} else {
						break;
					}
				}
			}

			// The change is created empty when absent, so the leftover can be added to it.
			if (resultSum.getChange() == null)
				resultSum.setChange(new Sum());
			// Output left after filling, such as 50 from 350 over three 100s, goes to change in
			// "default" mode and to the first payment in every other mode.
			if (!sum.isEmpty()) {
				if ("default".equals(pack.getSumDistributionType())) {
					resultSum.setChange(resultSum.getChange().add(sum));
				} else {
                    Payment payment = pack.getPayments().get(0);
					payment.setSumOut(payment.getSumOut().add(sum));
				}
			}

			// Payments whose sumOut is null or empty are dropped, and the pack gets a new list.
			List<Payment> newPayments = new LinkedList<>();
			for (Payment payment : pack.getPayments()) {
				if (payment.getSumOut() != null
						&& !payment.getSumOut().isEmpty()) {
					newPayments.add(payment);
				}
			}

			pack.setPayments(newPayments);
		}
	}

	/**
	 * Only the size check uses the pack argument; the results are written to the session's current
	 * pack. Each result first has its service commission subtracted.
	 */
	public static void applyCalculatedSums(Pack pack,
			List<SumResult> calculateList) {

		// With a single payment, the first result fills the existing payment. Each further result
		// adds a new payment that is given the first payment's data.
		if (pack.getPayments().size() == 1) {
            Payment firstPayment = null;
			for (SumResult result : calculateList) {
				subtractCommService(result);
				if (firstPayment == null) {
					Payment payment = Session.getInstance().getPack()
							.getPayments().get(0);
					payment.setSumOut(result.getOut());
					payment.setSumСomm(result.getCommission());
					firstPayment = payment;
				} else {
					Payment p = new Payment();
					p.setData(firstPayment.getData());
					p.setSumOut(result.getOut());
					p.setSumСomm(result.getCommission());
					Session.getInstance().getPack().getPayments().add(p);
				}
			}
		} else {
			// With several payments, results are applied by position, so calculateList must not be
			// longer than the session pack's payment list.
			int idx = 0;
			for (SumResult result : calculateList) {
				subtractCommService(result);
				Payment payment = Session.getInstance().getPack()
						.getPayments().get(idx);
				payment.setSumOut(result.getOut());
				payment.setSumСomm(result.getCommission());
				idx++;
			}

		}
	}

	/**
	 * Splits the session pack's first payment into as many payments as there are divSum-sized
	 * chunks, each with divSum as its operation sum. divSum must be non-zero.
	 */
	public static void splitPaymentSum(Sum divSum, Sum out) {
		Sum totalInput = new Sum(out);
		log.info("Общая сумма платежа " + totalInput
				+ ", необходимо разделить на суммы: " + divSum);

		// The count is rounded up when a remainder exists. A total of 250 and a divisor of 100
		// give 2 from integer division, then 3 with the remainder.
		int count = totalInput.getBasicSum() / divSum.getBasicSum();
		if (!totalInput.divRest(divSum).isEmpty())
			count++;

		// One chunk reuses the existing first payment, so only count - 1 new payments are added.
		// Each new payment is given the first payment's data.
		count--;
		Payment payment = Session.getInstance().getPack().getPayments().get(0);
		payment.setOperationSum(divSum);

		for (int i = 0; i < count; i++) {
			Payment p = new Payment();
			p.setData(payment.getData());
			p.setOperationSum(divSum);
			Session.getInstance().getPack().getPayments().add(p);
		}

		// "consistent" makes distributeSum fill these payments in order and add any leftover to
		// the first payment.
		Session.getInstance().getPack().setSumDistributionType("consistent");
	}

	/**
	 * When a service commission is present, it is taken off the result's commission, which must
	 * then be non-null.
	 */
	public static void subtractCommService(SumResult sumResult) {
		Sum commService = sumResult.getCommService();
		if (commService != null) {
			Sum commission = sumResult.getCommission();
			sumResult.setCommission(commission.sub(commService));
		}
	}
	
	public static void resetPaymentSums(Pack pack){
		for(Payment payment: pack.getPayments()){
			payment.setSumOut(new Sum());
		}
	}
	
	/**
	 * Возращает идентификатор первого платежа
	 */
	@SuppressWarnings({"unchecked", "unused"})
	private static String getFirstPaymentId(Pack pack){
		
		// Returns the value of the first InputElement keyed "id1" in the first payment's data, or
		// "---" if there is none. An empty payment list throws IndexOutOfBoundsException from
		// get(0).
		Payment p = pack.getPayments().get(0);
		if(p.getData() != null){
			for(Iterator it = p.getData().values().iterator(); it.hasNext();){
				Object obj = it.next();
				if(obj instanceof InputElement){
					InputElement ie = (InputElement)obj;
					if("id1".equals(ie.getKey())){
						return ie.getValue();
					}
				}
			}
		}
		return "---";
	}
	

	/**
	 * Returns the first payment's own data map, or a new empty HashMap when the pack, its payments
	 * or that data is missing, so the result is never null.
	 */
	public static Map<String,Object> getFirstPaymentData(Pack pack) {
		if (pack != null &&
			pack.getPayments() != null &&
			!pack.getPayments().isEmpty() &&
			pack.getPayments().get(0).getData() != null) {
			
			return pack.getPayments().get(0).getData();
		}
		return new HashMap<>();
	}


	/**
	 * Returns null unless the pack has at least two payments and at least one of them has a
	 * non-empty operation sum.
	 */
	public static List<Sum> getOperationSums(Pack pack) {
		if (pack != null &&
			pack.getPayments() != null &&
		    pack.getPayments().size() >= 2) {
			List<Sum> sums = new LinkedList<>();
			for (Payment payment : pack.getPayments()) {
				if (payment.getOperationSum() != null &&
				   !payment.getOperationSum().isEmpty()) {
					sums.add(payment.getOperationSum());
				}
			}
			
			if (sums.isEmpty()) {
				return null;
			}
			return sums;
		}
		return null;
	}
	
	/**
	 * Cuts the pack's operation sum into divideSum-sized pieces plus a final piece. 250 by 100
	 * gives 100, 100, 50, and 200 gives 100, 100, because the loop stops when the rest equals the
	 * divisor. The pack's service must be non-null.
	 */
	public static List<Sum> splitOperationSumByDivide(Pack pack) {
		if (pack != null &&
			pack.getPayments() != null) {
			List<Sum> sums = new LinkedList<>();
			Sum divideSum   = pack.getService().getDivideSum();
			Sum opr = pack.getOperationSum();

			int div =divideSum.getBasicSum();
			int op =opr.getBasicSum();
			

			while (op > div) {
				sums.add(new Sum(div));
				op = op - div;
			}

			sums.add(new Sum(op));

			if (sums.isEmpty()) {
				return null;
			}

			return sums;
		}
		return null;
	}
	
	@SuppressWarnings("unused")
	private static Map<String,String> buildServiceParams(){
		Map<String,String> params = new HashMap<>();
		params.put("service-id", Session.getInstance().getPack().getService().getId() + "");
		return params;
	}
	
}
