/*
 * After a payment, decides whether the customer gets a promotional prize or a bonus, and then
 * sends the session on to the next module. doPresent routes the session in one of three ways: it
 * starts a PresentRunnable on its own thread, starts the completive module, or returns to the main
 * menu. The runnable first tries the configured promos through verifyPromoPrize and
 * checkDetectorPayback; if none paid out, it tries the bonuses through verifyBonusPrize, a server
 * registration and a question dialog. givePrize rebuilds the shared session Pack, either to
 * dispense presents or to open processing of a new payment. Every step reads and changes the
 * singleton Session's pack, and the completive module is started only when no prize path has taken
 * over the flow.
 */
package ru.torteza.module.present;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.CashBackCard;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.present.PresentDispenser;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.module.ending.GiftBannerModule;
import ru.torteza.module.ending.GratefulModule;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.PaymentCalculator;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.adv.Bonus;
import ru.torteza.reference.adv.Promo;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.connector.ws.stub.BonusResult;
import ru.torteza.statistic.PromoStatistic;
import ru.torteza.statistic.StatisticStore;
import ru.torteza.system.util.PinGenerator;

/**
 * Supplies the doPresent hook of PresentModule and uses the inherited context for the client
 * interface, dialogs, wait screens and the main menu.
 */
public final class PresentModule2 extends PresentModule{
    private Logger log = Logger.getLogger("pay");

    public PresentModule2(AppContext context) {
        super(context);
    }

    /**
     * The background thread is used only when all of these hold: the payment type is not 1, the
     * out sum is non-empty, and the payback type is none of 3, 6 or 8. Otherwise, a non-empty out
     * sum with a payback type other than 3 goes straight to the completive module. An empty out
     * sum, or payback type 3, returns to the main menu.
     */
    @Override
    protected final void doPresent(Environment environment) {
        if (Session.getInstance().getPack().getPaymentType()!=1 && !Session.getInstance().getPack().getSumResult().getOut().isEmpty() &&
                Session.getInstance().getPack().getPaybackType()!=3 &&
                Session.getInstance().getPack().getPaybackType()!=6 &&
                Session.getInstance().getPack().getPaybackType()!=8){
            // The work runs on a separate named thread because it makes blocking server calls and
            // shows wait screens. Every dialog it builds is passed to the event queue rather than
            // shown from this thread.
            Thread th = new Thread(new PresentRunnable(environment),"PresentThread");
            th.start();
        } else {
            if (!Session.getInstance().getPack().getSumResult().getOut().isEmpty()
                    && Session.getInstance().getPack().getPaybackType() != 3){
                environment.getCompletiveModule().start(environment);
            } else {
                log.info("Goto main menu");
                context.returnToMainMenu();
                Logger.getLogger("pay").info(LocalizedMessages.get("Module.finish", environment.getLocale()));
            }
        }
    }

    /**
     * Runs the promo and bonus search for one finished payment, records statistics, and starts the
     * completive module only if no prize or bonus dialog took over.
     */
    final class PresentRunnable implements Runnable {
        private Environment environment;
        public  PresentRunnable(Environment environment) {
            this.environment = environment;
        }
        @Override
        public final void run() {
            // Repeats the empty-out-sum guard from doPresent and adds a null check, so a pack
            // without a sum result does nothing here, not even a statistics update.
            if (Session.getInstance().getPack().getSumResult()==null || Session.getInstance().getPack().getSumResult().getOut().isEmpty()) return;
            // Kept before givePrize can replace the pack's sum result, so the statistics below
            // record the amount and commission actually paid rather than the prize.
            final SumResult origSumResult = Session.getInstance().getPack().getSumResult();
            boolean noPrize = true;
            Date dateP;
            // The reference date comes from the first payment's date, then the pack's date, then
            // the current time. It drives every date and time window check and the bonus
            // registration.
            if ((dateP = Session.getInstance().getPack().getPayments().get(0).getDate())==null)
                dateP = Session.getInstance().getPack().getDate();
            if (dateP==null) dateP = new Date();
            if (environment.getPromos()!=null){
                log.info(new StringBuilder("Promos: ").append(Arrays.toString(environment.getPromos())).toString());
                Sum s = Session.getInstance().getPack().getSumResult().getOut();
                log.info(new StringBuilder("Pack sum: ").append(s).toString());

                // A wait screen is needed only when some promo counts the client's payments,
                // because verifyPromoPrize then asks the server for that count.
                boolean needWaitScreeen = false;
                for (Promo promo : environment.getPromos()) {
                    if (promo.getClientPaymentNumber()!=0) {
                        needWaitScreeen = true;
                        break;
                    }
                }

                if (needWaitScreeen) WaitDialogs.showWait(context);
                final java.util.Map<String, Object> data = Session.getInstance().getPack().getPayments().get(0).getData();
                for (Promo prommo : environment.getPromos()) {
                    // A fixed prize wins over the percentage. Example: fixed 0, percent 5 and
                    // basic sum 12345 give (int)617.25 = 617; with cent rounding, 617/100*100 =
                    // 600.
                    int prize = prommo.getPrizeFixed();
                    if (prize == 0) prize = (int) (s.getBasicSum() * (prommo.getPrizePercent() / 100.));
                    if (prommo.isRoundCents()) prize = (prize / 100) * 100;
                    // Promos are tried in array order, and the first one that passes verification
                    // and is actually given ends the loop. A promo whose givePrize returns false,
                    // such as one with no dispenser or a prize below the item cost, lets the next
                    // promo be tried.
                    if (prize != 0 && verifyPromoPrize(dateP, prommo, s, prize, StoreHelper.getElement("id1", data).getValue(),
                            Session.getInstance().getPack().getService().getId(), Session.getInstance().getPack().getService().getCode(),
                            environment.getPoint().getId()
                           )) {
                        // Only prize type 0 runs the payment detector. A prize the calculator does
                        // not judge enough skips this promo.
                        if (prommo.getPrizeType() == 0 && !checkDetectorPayback(prize, environment)) {
                            log.info("Cancel by prize-payment detector");
                            continue;
                        }
                        if (givePrize(prommo.getPrizeType(), prize, prommo.getCbcService(), prommo.getName(), environment, prommo.getId())){
                            noPrize = false;
                            break;
                        }
                    }
                }
                // The wait screen is hidden here only when no prize was given; after a successful
                // givePrize it is not hidden by this code.
                if (noPrize && needWaitScreeen) WaitDialogs.hideWait(context);
            }
            // Bonuses are considered only when no promo prize was given, and at most one bonus
            // reaches the dialog stage.
            if (noPrize && environment.getBonuses()!=null){
                log.info(new StringBuilder("Bonuses: ").append(Arrays.toString(environment.getBonuses())).toString());
                Sum s = Session.getInstance().getPack().getSumResult().getOut();
                log.info(new StringBuilder("Pack sum: ").append(s).toString());
                final java.util.Map<String, Object> data = Session.getInstance().getPack().getPayments().get(0).getData();
                for (Bonus b : environment.getBonuses()) {
                    if (verifyBonusPrize(dateP, b, Session.getInstance().getPack().getService().getId(),
                                Session.getInstance().getPack().getService().getCode())) {
                        try {
                            WaitDialogs.showWait(context);
                            // Registration returns the bonus just earned and the new balance. Both
                            // are shown in the dialogs, and the balance alone sets the prize.
                            BonusResult br = context.getClientInterface().registerBonus(StoreHelper.getElement("id1", data).getValue(),
                                    b.getId(), s.getBasicSum(), dateP);
                            log.info(new StringBuilder("Bonus result: ").append(br).toString());
                            WaitDialogs.hideWait(context);
                            // Integer arithmetic with cents. Example: balance 333 and bonus cost
                            // 50 give 333*50/100 = 166, and cent rounding gives 100.
                            int prize = br.getBalance()*b.getBonusCost()/100;
                            if (b.isRoundCents()) prize = (prize/100)*100;
                            log.info(new StringBuilder("sumPrize = ").append(prize).toString());
                            if (prize != 0) {
                                // Prize types other than 0 skip the detector, just as in the promo
                                // loop.
                                if (b.getPrizeType() != 0 || checkDetectorPayback(prize, environment)) {
                                    boolean showDialogOk = true;
                                    // For prize type 2 with a cbc service, the service is looked
                                    // up in the menu. If its minimum sum is larger than the prize,
                                    // an info dialog replaces the offer; a missing service or a
                                    // missing minimum keeps the offer.
                                    if (b.getPrizeType()==2 && b.getCbcService()!=null){
                                        MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(b.getCbcService().shortValue());
                                        MenuUtils.processMenu(visitor);
                                        if (visitor.getMenuItem()!=null){
                                            if (visitor.getMenuItem().getService().getMinSum()!=null) {
                                                if (visitor.getMenuItem().getService().getMinSum().getBasicSum() > prize) {
                                                    showDialogOk = false;
                                                    log.info(new StringBuilder("MinSum for cbc service : ")
                                                            .append(visitor.getMenuItem().getService().getMinSum()).toString());
                                                    // This is the balance at which the prize would reach
                                                    // the service minimum. Example: minimum 1000 and
                                                    // bonus cost 40 give 1000*100/40 = 2500, and with
                                                    // cent rounding ((2500+100)/100)*100 = 2600.
                                                    int limit = visitor.getMenuItem().getService().getMinSum().getBasicSum() * 100 / b.getBonusCost();
                                                    if (b.isRoundCents()) limit = ((limit + 100) / 100) * 100;
                                                    // The message gets bonus, balance and limit twice:
                                                    // once as formatted strings and once as Double
                                                    // values for the pattern. Closing the dialog starts
                                                    // the completive module through NoUseDialogListener.
                                                    final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                                                            MessageFormat.format(LocalizedMessages.get("Module.present.bonus.dialog.nouse"),
                                                                    SumFormatter.format(br.getBonus() / 100.),
                                                                    SumFormatter.format(br.getBalance() / 100.),
                                                                    SumFormatter.format(limit / 100.),
                                                                    new Double(br.getBonus() / 100.), new Double(br.getBalance() / 100.),
                                                                    new Double(limit / 100.)),
                                                            20, DC.cases(8), UserCase.Ok);
                                                    dialog.addListener(new NoUseDialogListener(environment));
                                                    // Dialogs are shown through EventQueue.invokeLater
                                                    // because this code runs on PresentThread, and Swing
                                                    // components are handled on the event dispatch
                                                    // thread.
                                                    EventQueue.invokeLater(new Runnable() {
                                                        @Override
                                                        public final void run() {
                                                            context.showDialog(dialog);
                                                        }
                                                    });
                                                }
                                            } else {
                                                log.info("MinSum not set. User can use bonuses.");
                                            }
                                        } else {
                                            log.info(new StringBuilder("Service ").append(b.getCbcService()).append(" for cbc not found. User can use bonuses.").toString());
                                        }
                                    }

                                    // The question dialog offers the computed prize.
                                    // BonusUseDialogListener decides from the user's answer
                                    // whether to spend the bonus and give the prize.
                                    if (showDialogOk) {
                                        final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                                MessageFormat.format(LocalizedMessages.get("Module.present.bonus.dialog"),
                                                        SumFormatter.format(br.getBonus() / 100.),
                                                        SumFormatter.format(br.getBalance() / 100.),
                                                        new Sum(prize),
                                                        new Double(br.getBonus() / 100.), new Double(br.getBalance() / 100.)),
                                                20, DC.cases(2), UserCase.Cancel);
                                        dialog.addListener(new BonusUseDialogListener(prize, environment, b));
                                        EventQueue.invokeLater(new Runnable() {
                                            @Override
                                            public final void run() {
                                                context.showDialog(dialog);
                                            }
                                        });
                                    }
                                    // Set on both dialog paths, so the completive module is not
                                    // started below. The dialog's listener starts it, or givePrize
                                    // moves the flow on.
                                    noPrize = false;
                                    break;
                                } else {
                                    log.info("Cancel by prize-payment detector");
                                }
                            }
                        } catch (Exception e) {
                            // Any failure in registration, lookup or dialog building is logged and
                            // the wait screen is hidden. The loop then continues with the next
                            // bonus.
                            log.error(e, e);
                            WaitDialogs.hideWait(context);
                        }
                    }
                }
            }

            // Statistics are updated on every run that passes the first guard, with or without a
            // prize. A fresh PromoStatistic is used when the store has none, and the same store
            // feeds the daily limit check in verifyPromoPrize.
            PromoStatistic st;
            if ((st = StatisticStore.getInstance(null).getStatistic()) == null)
                st = new PromoStatistic();
            Pack pack = Session.getInstance().getPack();
            st.updateSums(pack.getDate(),
                    origSumResult.getOut().getBasicSum(),origSumResult.getCommission().getBasicSum());
            StatisticStore.getInstance(null).save(st);

            // Reached with noPrize still true only when no promo was given and no bonus dialog was
            // queued.
            if (noPrize){
                environment.getCompletiveModule().start(environment);
            }
        }
    }

    /**
     * Runs these checks in order: date window, minimum payment sum, service or code list, time of
     * day, daily limit, the client's payment count, and the random draw. The first check that
     * fails logs its reason and returns false. The code list is consulted only when the service
     * list is blank.
     */
    private boolean verifyPromoPrize(Date date, Promo promo, Sum paySum, int sumPrize, String account,
                                     int serviceId, int code, int pointId
                                     ){
        log.info(new StringBuilder("Verify prize date = ").append(date)
                .append(" promo ").append(promo).append(" payment-sum ").append(paySum).append(" sum-prize ").append(sumPrize)
                .toString());
        // Formatting a date to HH:mm:ss and parsing it back gives a Date with the same time of day
        // on the formatter's base date. That value is what timeBegin and timeEnd are compared
        // with.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        // A missing begin date rejects the promo, while a missing end date leaves it open-ended.
        if (promo.getBegin()==null || promo.getBegin().after(date)) {
            log.info("Cancel by begin promo date");
            return false;
        }
        if (promo.getEnd()!=null && promo.getEnd().before(date)){
            log.info("Cancel by end promo date");
            return false;
        }
        if (promo.getPaymentSum()>paySum.getBasicSum()){
            log.info("Cancel by promo sum");
            return false;
        }
        // Example: services "12, 15,x" with service id 15 match on the second entry. The entry "x"
        // fails to parse and is skipped.
        if (promo.getServices()!=null && !promo.getServices().trim().isEmpty()){
            boolean isIn = false;
            for (String str : promo.getServices().split(",")) {
                try {
                    if (Integer.parseInt(str.trim()) == serviceId) {
                        isIn = true;
                        break;
                    }
                } catch(Exception e){
                    // entries that are not numbers are skipped
                }
            }
            if (!isIn) {
                log.info("Cancel by promo service");
                return false;
            }
        } else if (promo.getCodes()!=null && !promo.getCodes().trim().isEmpty()){
            boolean isIn = false;
            for (String str : promo.getCodes().split(",")) {
                try {
                    if (Integer.parseInt(str.trim()) == code) {
                        isIn = true;
                        break;
                    }
                } catch(Exception e){
                    // entries that are not numbers are skipped
                }
            }
            if (!isIn) {
                log.info("Cancel by promo service code");
                return false;
            }
        }

        try {
            if (promo.getTimeBegin() != null && promo.getTimeBegin().after(sdf.parse(sdf.format(date)))) {
                log.info(new StringBuilder("Cancel begin promo time ").append(promo.getTimeBegin())
                        .append(" ").append(sdf.parse(sdf.format(date))).toString());
                return false;
            }
            if (promo.getTimeEnd() != null && promo.getTimeEnd().before(sdf.parse(sdf.format(date)))) {
                log.info(new StringBuilder("Cancel by end promo time ").append(promo.getTimeEnd())
                        .append(" ").append(sdf.parse(sdf.format(date))).toString());
                return false;
            }
            // The daily prize budget is a percentage of the day's total sum (type 0) or of the
            // day's commission (type 1), and the statistic must belong to the same day. Example:
            // total 100000 and limit 2 give 2000; a prize of 600 on top of 1500 already given
            // makes 2100, which is rejected. Other limit types pass this step.
            if (promo.getDayLimit()>0){
                PromoStatistic statistic = StatisticStore.getInstance(null).getStatistic();
                if (statistic==null || statistic.getPeriod()==null){
                    log.info("Cancel by promo statistic");
                    return false;
                }
                if (!statistic.getDateFormatter().format(statistic.getPeriod()).equals(statistic.getDateFormatter().format(date))){
                    log.info("Cancel by promo statistic day");
                    return false;
                }
                if (promo.getDayLimitType()==0) {
                    if (statistic.getSumTotal() * (promo.getDayLimit()/100.) <= statistic.getSumPrize() + sumPrize) {
                        log.info("Cancel by promo statistic sum-total");
                        return false;
                    }
                } else if (promo.getDayLimitType()==1) {
                    if (statistic.getSumComm() * (promo.getDayLimit()/100.) <= statistic.getSumPrize() + sumPrize) {
                        log.info("Cancel by promo statistic commission-total");
                        return false;
                    }
                }
            }
        } catch(Exception e){
            // A parse error, or any other error in the time and limit checks, rejects the promo.
            log.error(e, e);
            return false;
        }
        if (promo.getClientPaymentNumber()!=0) {
            // The value stays -2 if the server call fails, so the checks below see -1 as the
            // current payment's number.
            int promoPaymentsAmount = -2;
            try {
                promoPaymentsAmount = context.getClientInterface().getPaymentsAmount(account, serviceId, (short)pointId,
                        promo.getId(),
                        promo.getPaymentSum(), date);
            } catch (Exception e) {
                log.error(e, e);
            }
            log.info(new StringBuilder("payments-count-online  ").append(promoPaymentsAmount).toString());
            // The current payment counts as number count+1. In cyclic mode it must be a multiple
            // of the configured number (count 4 with number 5 gives 5, which passes); otherwise it
            // must equal that number exactly.
            if (promo.isClientPaymentCyclic()) {
                if ( (promoPaymentsAmount + 1) % promo.getClientPaymentNumber() != 0) {
                    log.info("Cancel by user pyments-count cycl");
                    return false;
                }
            } else if (promoPaymentsAmount + 1 != promo.getClientPaymentNumber()) {
                log.info("Cancel by user pyments-count eq");
                return false;
            }
        }
        Random rand = null;
        // A probability of 0 skips the draw. Otherwise a draw from 0 to 99 rejects the promo when
        // it is greater than the probability, so a probability of 30 passes draws 0 through 30.
        if ( promo.getPrizeProbability()!=0 && (rand=new SecureRandom()).nextInt(100) > promo.getPrizeProbability()){
            log.info("Cancel by random");
            return false;
        }
        return true;
    }

    /**
     * Applies the same date, list and time-of-day checks as verifyPromoPrize, but has no sum,
     * daily-limit, payment-count or random checks. A bad time value rejects the bonus.
     */
    private boolean verifyBonusPrize(Date date, Bonus bonus, int serviceId, int codeId){
        log.info(new StringBuilder("Verify prize date = ").append(date)
                        .append(" bonus ").append(bonus)
                        .toString());
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        if (bonus.getBegin()==null || bonus.getBegin().after(date)) {
            log.info("Cancel by begin bonus date");
            return false;
        }

        if (bonus.getEnd()!=null && bonus.getEnd().before(date)){
            log.info("Cancel by end bonus date");
            return false;
        }

        if (bonus.getServices()!=null && !bonus.getServices().trim().isEmpty()){
            boolean isIn = false;
            for (String str : bonus.getServices().split(",")) {
                try {
                    int s;
                    // In the service list, an entry matches either the service id or the service
                    // code. Example: "7" matches when either of them is 7.
                    if ( (s = Integer.parseInt(str.trim())) == serviceId || s==codeId) {
                        isIn = true;
                        break;
                    }
                } catch(Exception e){
                    // entries that are not numbers are skipped
                }
            }
            if (!isIn) {
                log.info("Cancel by bonus service");
                return false;
            }
        } else if (bonus.getCodes()!=null && !bonus.getCodes().trim().isEmpty()){
            boolean isIn = false;
            for (String str : bonus.getCodes().split(",")) {
                try {
                    int s;
                    if ( (s = Integer.parseInt(str.trim())) == codeId) {
                        isIn = true;
                        break;
                    }
                } catch(Exception e){
                    // entries that are not numbers are skipped
                }
            }
            if (!isIn) {
                log.info("Cancel by bonus service code");
                return false;
            }
        }

        try {
            if (bonus.getTimeBegin() != null && bonus.getTimeBegin().after(sdf.parse(sdf.format(date)))) {
                log.info(new StringBuilder("Cancel begin bonus time ").append(bonus.getTimeBegin())
                        .append(" ").append(sdf.parse(sdf.format(date))).toString());
                return false;
            }
            if (bonus.getTimeEnd() != null && bonus.getTimeEnd().before(sdf.parse(sdf.format(date)))) {
                log.info(new StringBuilder("Cancel by end bonus time ").append(bonus.getTimeEnd())
                        .append(" ").append(sdf.parse(sdf.format(date))).toString());
                return false;
            }
        } catch(Exception e){
            log.error(e, e);
            return false;
        }
        return true;
    }

    /**
     * Builds a PaymentCalculator from the pack's service and commission, falling back to the menu
     * item's, and a Keeper holding only the prize as payback. It returns the calculator's
     * isOutEnough verdict on that result. The pack itself is not changed.
     */
    private boolean checkDetectorPayback(int prize, Environment environment){
        MenuItem mi = environment.getMenuItem();
        Service s = Session.getInstance().getPack().getService()==null ? mi.getService() : Session.getInstance().getPack().getService();
        Commission c = Session.getInstance().getPack().getCommission()== null ? mi.getCommission(): Session.getInstance().getPack().getCommission();
        PaymentCalculator pdd = new PaymentCalculator(
                s, c, s.getMinSum(), s.getMaxSum(), null, environment.getDateOfStartPayment(),
                null, mi.isIgnoreMinMaxCommission(), Session.getInstance().getPack().getProviderFee());
        Keeper k = new Keeper();
        k.addPayback(new Sum(prize), false);
        SumResult sumResult = pdd.calculate(k);
        log.info(new StringBuilder("pay-detector result ").append(sumResult).toString());
        return pdd.isOutEnough(sumResult);
    }

    /**
     * Returns true only when the prize was handed over and the flow moved to another module. Type
     * 1 dispenses items; types 0 and 2 turn the pack into a new payment and open processing. Any
     * other type, a missing dispenser or a prize below one item's cost returns false.
     */
    private boolean givePrize(int prizeType, int prize, Short cbcService, String promoName, Environment env, int promoId){
        boolean handled = false;
        final Pack pack = Session.getInstance().getPack();
        if (prizeType == 1) {
            final PresentDispenser pd = PresentDispenser.getInstance();
            if (pd == null) log.info("Present dispenser is not set");
            else {
                log.info("Present dispenser is set");
                int prizeCost = pd.getCost();
                // A non-positive cost falls back to 100. Example: prize 750 and cost 200 give 3
                // items, and any count is capped at 100.
                if (prizeCost<=0) prizeCost = 100;
                int prizes = prize / prizeCost;
                log.info(new StringBuilder("Present dispenser cost: ").append(prizeCost).append(" sumPrize: ").append(prize).append(" prize: ").append(prizes).toString());
                if (prizes > 100) prizes = 100;
                if (prizes > 0) {
                    PresentDispenser.getInstance().dispense(prizes);
                    log.info("Done");
                    // Payments are cleared and an empty Keeper is set before the gift banner
                    // module ends the session.
                    pack.getPayments().clear();
                    pack.setKeeper(new Keeper());
                    env.setEndingModule(new GiftBannerModule(context));
                    env.getEndingModule().end(env);
                    handled = true;

                    // One advertising event entry is added per dispensed item, so 3 items give the
                    // promo id three times.
                    List<Integer> advs = new LinkedList<Integer>();
                    for (int i = 0; i < prizes; i++) {
                        advs.add(promoId);
                    }
                    AppEnvironment.getInstance().addAdvEvent(advs, AdvStatisticType.Present);
                }
            }
        } else if (prizeType==2 || prizeType == 0) {
            log.info(new StringBuilder("Preset payment ").append(prize).toString());
            handled = true;
            // The old keeper and the first payment are saved before the pack is cleared. The
            // keeper's protected flag carries over to the new payback, and the saved payment
            // becomes the only payment of the rebuilt pack.
            Keeper k = pack.getKeeper();
            Payment p = pack.getPayments().get(0);
            pack.getPayments().clear();
            pack.setKeeper(new Keeper());
            pack.getKeeper().addPayback(new Sum(prize), k!=null && k.isProtected());
            env.setEndingModule(new GratefulModule(context));

            pack.setService(pack.getService()==null ? env.getMenuItem().getService() : pack.getService());
            // Payment type 1 is one of the cases in which doPresent does not start the present
            // thread.
            pack.setPaymentType(1);
            pack.setCommission(env.getMenuItem().getCommission());
            pack.getPayments().add(p);

            // For type 2, the cbc service may replace the pack's service and menu item. A cash
            // back card is then issued with a generated PIN and the prize. The new sum result has
            // the prize only in its sixth slot, the payback type is 1, and the payment's out sum
            // is zero.
            if (prizeType==2){
                if (cbcService!=null){
                    MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(cbcService);
                    MenuUtils.processMenu(visitor);
                    if (visitor.getMenuItem()!=null){
                        log.info(new StringBuilder("Change cbc service to ").append(visitor.getMenuItem().getService()).toString());
                        env.setMenuItem(visitor.getMenuItem());
                        pack.setService(visitor.getMenuItem().getService());
                    } else {
                        log.info(new StringBuilder("Service ").append(cbcService).append(" not found").toString());
                    }
                }
                pack.setCbc(new CashBackCard(PinGenerator.generate(), new Sum(prize)));
                pack.setSumResult(new SumResult(new Sum(), new Sum(), new Sum(), new Sum(), new Sum(), new Sum(prize),
                        pack.getProviderFee(), null));
                pack.setPaybackType(1);
                p.setSumOut(new Sum());
            } else {
                // For type 0, the prize is resolved through the commission calculator as a cash
                // payment, and the result's out sum becomes the payment's out sum.
                MenuItem mi = env.getMenuItem();
                Service s = pack.getService()==null ? mi.getService() : pack.getService();
                Commission c = pack.getCommission()== null ? mi.getCommission(): pack.getCommission();
                SumResult res = CommissionCalculator.resolvePayment(new Sum(prize), pack.getKeeper(), c,
                        s.getMinComm(), s.getCommission(),  null,
                        null, null, env.getDateOfStartPayment(), "CASH", mi.isIgnoreMinMaxCommission(), pack.getProviderFee(),
                        null);
                Session.getInstance().getPack().setSumResult(res);
                p.setSumOut(res.getOut());
            }

            // The gift text naming the promo is stored in the payment data under "gift" before the
            // processing module is opened on the rebuilt pack.
            p.getData().put("gift", new InputElement("gift", "", MessageFormat.format(LocalizedMessages.get("Module.present.bonus.text"), promoName)));
            env.getProcessingModule().open(env);
        }
        return handled;
    }

    /**
     * Whatever the user answers on the info dialog, the session continues to the completive
     * module.
     */
    final class NoUseDialogListener implements DialogListener {
        private Environment environment;
        private NoUseDialogListener(Environment environment) {
            this.environment = environment;
        }
        @Override
        public final void dialogClosed(UserCase result) {
            log.info(new StringBuilder("Пользователь выбрал ").append(result).toString());
            environment.getCompletiveModule().start(environment);
        }
    }

    /**
     * Holds the prize offered in the question dialog. On OK, this is replaced by the value
     * computed from the balance the server returns after the bonus is spent.
     */
    final class BonusUseDialogListener implements DialogListener {
        private int sumPrize;
        private Environment environment;
        private Bonus bonus;

        public BonusUseDialogListener(int sumPrize, Environment environment, Bonus bonus) {
            this.sumPrize = sumPrize;
            this.environment = environment;
            this.bonus = bonus;
        }

        @Override
        public final void dialogClosed(UserCase result) {
            log.info(new StringBuilder("Пользователь выбрал ").append(result).toString());
            boolean nextPromo = true;
            // Only OK spends the bonus. Example: a returned balance of 250 with bonus cost 40
            // gives 250*40/100 = 100. A zero prize, or a givePrize that returns false, leads on to
            // the completive module.
            if (result==UserCase.Ok) {
                final java.util.Map<String, Object> data = Session.getInstance().getPack().getPayments().get(0).getData();
                try {
                    WaitDialogs.showWait(context);
                    int balance = context.getClientInterface().useBonus(StoreHelper.getElement("id1", data).getValue());
                    log.info(new StringBuilder("Bonuses after use ").append(balance).toString());
                    sumPrize = balance*bonus.getBonusCost()/100;
                    if (bonus.isRoundCents()) sumPrize = (sumPrize/100)*100;
                    log.info(new StringBuilder("sumPrize after use = ").append(sumPrize).toString());
                    WaitDialogs.hideWait(context);
                    if (sumPrize>0 &&  givePrize(bonus.getPrizeType(), sumPrize,
                                            bonus.getCbcService(), bonus.getName(), environment, bonus.getId())) {
                        // A given prize hands off to processing or the gift banner, so the
                        // completive module is not started.
                        nextPromo = false;
                    }
                } catch(ConnectorException e){
                    // Only connector failures are caught here. An error dialog is queued, and the
                    // flow still reaches the completive module below.
                    log.error(e, e);
                    WaitDialogs.hideWait(context);
                    final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                            LocalizedMessages.get("Module.present.bonus.server.error"),15, DC.cases(8), UserCase.Ok);
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public final void run() {
                            context.showDialog(dialog);
                        }
                    });
                }
            }
            // Cancel, a failed or unused prize, and a server error all end up starting the
            // completive module.
            if (nextPromo){
                environment.getCompletiveModule().start(environment);
            }
        }
    }
}
