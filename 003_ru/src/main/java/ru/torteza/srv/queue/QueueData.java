/*
 * Serializable container for pending outbound items. It holds one lazily created list per kind of
 * record (events, Z-reports, validator statistics, sale confirmations, command results, device
 * states, demands and more), plus a remote-lock flag. Callers get a list through its getter and
 * add or remove items in place, because each getter returns the live field list rather than a
 * copy. getSize and getAge summarize part of the lists: a count, and the age of the oldest dated
 * item.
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
     * Fixed so that stored streams keep matching this class during deserialization; a different
     * value makes them fail with InvalidClassException.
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
    /**
     * Holds records of mixed Serializable types; getAge looks only at Operation and
     * MoneyCollection entries and skips anything else.
     */
    private List<Serializable> financialQueue;
    private List<NetworkStatistics> networkStatistics;
    private List<CbcStatus> cbcStates;
    private List<Demand> demands;
    /**
     * Plain flag carried with the queue data; it is not a list and affects neither getSize nor
     * getAge.
     */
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
     * Every list getter follows this pattern: it creates an empty LinkedList on first access so
     * callers never see null, including after deserialization when the stream lacked that field.
     */
    public List<CommandResult> getCommandResults() {
        if (commandResults == null) {
            commandResults = new LinkedList<CommandResult>();
        }
        return commandResults;
    }
    
    public List<SaleConfirm> getSaleConfirms() {
        if (saleConfirms == null) {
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
        if (fiscalInfos == null) {
            fiscalInfos = new LinkedList<>();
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
            advStatistics = new LinkedList<>();
        }
        return advStatistics;
    }

    public List<JammInfo> getJammInfos() {
        if (jammInfos == null) {
            jammInfos = new LinkedList<>();
        }
        return jammInfos;
    }

    public List<Serializable> getFinancialQueue() {
        if (financialQueue == null) {
            financialQueue = new LinkedList<>();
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
            demands = new LinkedList<>();
        }
        return demands;
    }

    public List<CloseDayReport> getCloseDayReports() {
        if (closeDayReports == null) {
            closeDayReports = new LinkedList<CloseDayReport>();
        }
        return closeDayReports;
    }

    /**
     * Counts only events, statistics, sale confirmations, command results, service demands and
     * financial-queue entries; the other lists add nothing. Calling it creates any of those six
     * lists that were still null. Example: 2 events and 3 financial entries give 5.
     */
    public int getSize() {
        return
            getEvents().size() +
            getStatistics().size() +
            getSaleConfirms().size() +
            getCommandResults().size() +
            getServicesDemande().size() +
            getFinancialQueue().size();
    }

    /**
     * Returns the milliseconds between now and the earliest date found. It scans event dates, the
     * end (getTo) of each statistics record, each sale confirmation's operation date, and the
     * dates of Operation or MoneyCollection entries in the financial queue. Because the minimum
     * starts at the current time, an empty queue or one holding only future dates yields about 0.
     * Example: an oldest event from 90 seconds ago gives roughly 90000.
     */
    public long getAge() {
        Date min = new Date();
        for (Event e : getEvents()) {
            if (e.getDate().compareTo(min) < 0) {
                min = e.getDate();
            }
        }
        for (Statistics st : getStatistics()) {
            if (st.getTo().compareTo(min) < 0) {
                min = st.getTo();
            }
        }
        for (SaleConfirm sc : getSaleConfirms()) {
            if (sc.getOperation().getDate().compareTo(min) < 0) {
                min = sc.getOperation().getDate();
            }
        }
        for (Object obj : getFinancialQueue()) {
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
        // A second Date is taken here, so the result also includes the milliseconds spent in the
        // loops.
        return (new Date()).getTime() - min.getTime();
    }

    @Override
    public String toString() {
        return "QueueData{"
                + "events=" + events
                + ", zReportInfos=" + zReportInfos
                + ", statistics=" + statistics
                + ", saleConfirms=" + saleConfirms
                + ", commandResults=" + commandResults
                + ", modemStates=" + modemStates
                + ", fiscalControllerStates=" + fiscalControllerStates
                + ", servicesDemande=" + servicesDemande
                + ", jammInfos=" + jammInfos
                + ", financialQueue=" + financialQueue
                + ", networkStatistics=" + networkStatistics
                + ", cbcStates=" + cbcStates
                + ", demands=" + demands
                + ", remoteLock=" + remoteLock
                + ", advStatistics=" + advStatistics
                + ", closeDayReports=" + closeDayReports
                + '}';
    }
}
