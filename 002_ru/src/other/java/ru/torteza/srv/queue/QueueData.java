/*
 * Holds the pending outgoing data as one serializable object: separate lists of events,
 * statistics, sale confirmations, command results, device states, fiscal records, demands and
 * financial entries, plus a remote lock flag. Each list getter creates an empty LinkedList on
 * first use and then returns that same list, so producers add to it and consumers drain it in
 * place. getSize and getAge summarise a subset of those lists, and toString dumps the raw fields
 * for logging.
 */
package ru.torteza.srv.queue;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.statistics.Statistics;
import ru.torteza.operation.Operation;
import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.reference.pos.CloseDayReport;
import ru.torteza.srv.api.card.SaleConfirm;
import ru.torteza.srv.api.cbc.CbcStatus;
import ru.torteza.srv.api.command.CommandResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.fcontroller.FiscalControllerState;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.network.NetworkStatistics;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.oth.JammInfo;
import ru.torteza.srv.connector.ZReportInfo;

public class QueueData implements Serializable {
    /**
     * Fixed stream identifier: keep it unchanged, or instances serialized earlier will fail to
     * deserialize with an InvalidClassException.
     */
    static final long serialVersionUID = -4094143859376574009L;

    private List<Event> events;
    private List<ZReportInfo> zReportInfos;
    private List<Statistics> statistics;
    private List<SaleConfirm> saleConfirms;
    private List<CommandResult> commandResults;
    private List<ModemState> modemStates;
    private List<FiscalControllerState> fiscalControllerStates;
    private List<String> servicesDemande;
    private List<JammInfo> jammInfos;
    private List<Serializable> financialQueue;
    private List<NetworkStatistics> networkStatistics;
    private List<CbcStatus> cbcStates;
    private List<Demand> demands;
    private boolean remoteLock;
    private List<AdvStatistic> advStatistics;
    private List<FiscalInfo> fiscalInfos;
    private List<CloseDayReport> closeDayReports;

    public boolean isRemoteLock() {
        return remoteLock;
    }


    public void setRemoteLock(boolean remoteLock) {
        this.remoteLock = remoteLock;
    }
    /**
     * Lazy initialisation, as in every list getter here: a null field, for example after reading
     * an instance whose list was never created, becomes an empty list, so callers never receive
     * null; the returned list is the live field, not a copy.
     */
    public List<CommandResult> getCommandResults() {
        if (commandResults == null){
            commandResults = new LinkedList<CommandResult>();
        }
        return commandResults;
    }

    public List<SaleConfirm> getSaleConfirms() {
        if (saleConfirms == null){
            saleConfirms = new LinkedList<SaleConfirm>();
        }
        return saleConfirms;
    }



    public List<Event> getEvents() {
        if (events == null) {
            events = new LinkedList<Event>();
        }
        return events;
    }

    public List<ZReportInfo> getZReportInfos() {
        if (zReportInfos == null) {
            zReportInfos = new LinkedList<ZReportInfo>();
        }
        return zReportInfos;
    }

    public List<ModemState> getModemStates() {
        if (modemStates == null) {
            modemStates = new LinkedList<ModemState>();
        }
        return modemStates;
    }

    public List<FiscalControllerState> getFiscalControllerStates() {
        if (fiscalControllerStates == null) {
            fiscalControllerStates = new LinkedList<FiscalControllerState>();
        }
        return fiscalControllerStates;
    }

    public List<FiscalInfo> getFiscalInfos() {
        if (fiscalInfos == null){
            fiscalInfos = new LinkedList<FiscalInfo>();
        }
        return fiscalInfos;
    }

    public List<String> getServicesDemande() {
        if (servicesDemande == null) {
            servicesDemande = new LinkedList<String>();
        }
        return servicesDemande;
    }

    public List<Statistics> getStatistics() {
        if (statistics == null) {
            statistics = new LinkedList<Statistics>();
        }
        return statistics;
    }

    public List<AdvStatistic> getAdvStatistics() {
        if (advStatistics == null) {
            advStatistics = new LinkedList<AdvStatistic>();
        }
        return advStatistics;
    }

    public List<JammInfo> getJammInfos() {
        if (jammInfos == null){
            jammInfos = new LinkedList<JammInfo>();
        }
        return jammInfos;
    }

    /**
     * Mixed entries typed only as Serializable; getAge reads dates from Operation and
     * MoneyCollection items and ignores any other type, while getSize counts them all.
     */
    public List<Serializable> getFinancialQueue() {
        if (financialQueue == null) {
            financialQueue = new LinkedList<Serializable>();
        }
        return financialQueue;
    }

    public List<NetworkStatistics> getNetworkStatistics() {
        if (networkStatistics == null) {
            networkStatistics = new LinkedList<NetworkStatistics>();
        }
        return networkStatistics;
    }


    public List<CbcStatus> getCbcStates() {
        if (cbcStates == null) {
            cbcStates = new LinkedList<CbcStatus>();
        }
        return cbcStates;
    }

    public List<Demand> getDemandes() {
        if (demands == null) {
            demands = new LinkedList<Demand>();
        }
        return demands;
    }

    public List<CloseDayReport> getCloseDayReports() {
        if (closeDayReports == null){
            closeDayReports = new LinkedList<CloseDayReport>();
        }
        return closeDayReports;
    }

    /**
     * Counts entries in six lists only: events, statistics, sale confirmations, command results,
     * service demands and the financial queue; the other lists and the lock flag do not change it.
     * Calling it also creates any of those six lists that were still null.
     */
    public int getSize() {
        return getEvents().size() +
                getStatistics().size() +
                getSaleConfirms().size() +
                getCommandResults().size() +
                getServicesDemande().size() +
                getFinancialQueue().size()
                ;
    }

    /**
     * Returns, in milliseconds, how long ago the oldest dated entry was made, scanning the same
     * lists that getSize counts except command results and service demands. Every scanned date
     * must be non-null, since compareTo is called on it.
     */
    public long getAge() {
        // Starting from the current time means dates in the future never win, and an empty queue
        // yields about zero. Example: with one event from five minutes ago and a statistic ending
        // two minutes ago, min ends at the event and the result is about 300000.
        Date min = new Date();
        for (Event e : getEvents()) {
            if (e.getDate().compareTo(min) < 0) {
                min = e.getDate();
            }
        }
        for (Statistics st : getStatistics()) {
            // Statistics are aged by the end of their period, not the start.
            if (st.getTo().compareTo(min) < 0) {
                min = st.getTo();
            }
        }
        for(SaleConfirm sc: getSaleConfirms()){
            if (sc.getOperation().getDate().compareTo(min) < 0) {
                min = sc.getOperation().getDate();
            }
        }
        for (Serializable obj : getFinancialQueue()) {
            if (obj instanceof Operation) {
                Operation op = (Operation) obj;
                if (op.getDate().compareTo(min) < 0) {
                    min = op.getDate();
                }
            } else if (obj instanceof MoneyCollection) {
                MoneyCollection mc = (MoneyCollection) obj;
                if (mc.getDate().compareTo(min) < 0) {
                    min = mc.getDate();
                }
            }
        }
        return new Date().getTime() - min.getTime();
    }

    @Override
    public String toString() {
        // Reads the fields directly instead of the getters, so a list never accessed prints as
        // null rather than an empty list.
        return "QueueData{" +
                "events=" + events +
                ", zReportInfos=" + zReportInfos +
                ", statistics=" + statistics +
                ", saleConfirms=" + saleConfirms +
                ", commandResults=" + commandResults +
                ", modemStates=" + modemStates +
                ", fiscalControllerStates=" + fiscalControllerStates +
                ", servicesDemande=" + servicesDemande +
                ", jammInfos=" + jammInfos +
                ", financialQueue=" + financialQueue +
                ", networkStatistics=" + networkStatistics +
                ", cbcStates=" + cbcStates +
                ", demands=" + demands +
                ", remoteLock=" + remoteLock +
                ", advStatistics=" + advStatistics +
                ", closeDayReports=" + closeDayReports +
                '}';
    }
}
