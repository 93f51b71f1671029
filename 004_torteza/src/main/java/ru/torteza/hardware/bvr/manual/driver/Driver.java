/*
 * Cash acceptor driver worked by hand through the DriverControl from getManualControl. Its
 * callbacks queue tasks, and _run takes them and runs them one at a time in arrival order. _run
 * first publishes device info built from the bill tables of the given currency, EUR, USD, RUB and
 * UAH, then sets state 0. enable loads the bill table that notes are looked up in.
 */
package ru.torteza.hardware.bvr.manual.driver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import ru.torteza.hardware.currency.CurrencyLookup;
import ru.torteza.hardware.currency.CashProfileException;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cashacc.BvrOptions;
import ru.torteza.hdw.dev.cashacc.CashInOperation;
import ru.torteza.cash.acceptor.DriverControl;
import ru.torteza.hdw.dev.cashacc.impl.BaseCashAcceptorDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;

public class Driver extends BaseCashAcceptorDriver
{
    private static final String DRIVER_VERSION = "2.1.0";
    
    private final Logger log;
    private final DriverControl control;
    /**
     * Only _run takes from this queue, so tasks never run concurrently; it has no set capacity, so
     * the callbacks can add without blocking.
     */
    private final BlockingQueue<Runnable> tasks;
    private final String currency;
    
    /**
     * Minimum seconds between actions that canProcess lets through; at 0 every call passes.
     */
    private int timeout;
    private long lastAction;
    /**
     * Read from the cashin-stub-key system property at the start of _run; while it is null,
     * ordinary notes are never stacked.
     */
    private String key;
    /**
     * Bill table of the currently enabled currency; it is null before enable and after a failed
     * load.
     */
    private Denomination[] units;        
    private DeviceInfo deviceInfo;
    
    public Driver(String type, SerialPort port, BvrOptions options, String currency, Logger log)
    {
        super(new DeviceId((short)3, type, (short)0), port, log);
        
        this.log = log;
        this.currency = currency;
        control = new LocalDriverControl();
        tasks = new LinkedBlockingQueue<Runnable>();
    }

    @Override
    @SuppressWarnings("SleepWhileInLoop")
    public void _run() throws InterruptedException
    {        
        log.info("Thread start");
        
        key = System.getProperty("cashin-stub-key");
        
        // The set drops repeats, for example when the operating currency is RUB and its bills are
        // added twice, as far as Denomination's equality matches them.
        Set<Denomination> dens = new HashSet<>();
        try 
        {
            dens.addAll(Arrays.asList(CurrencyLookup.loadProfile(currency).getBills()));
            dens.addAll(Arrays.asList(CurrencyLookup.loadProfile("EUR").getBills()));
            dens.addAll(Arrays.asList(CurrencyLookup.loadProfile("USD").getBills()));
            dens.addAll(Arrays.asList(CurrencyLookup.loadProfile("RUB").getBills()));
            dens.addAll(Arrays.asList(CurrencyLookup.loadProfile("UAH").getBills()));
            
        } catch(CashProfileException ex) 
        {
            // The first failing profile skips the loads after it, so the info lists only the bills
            // gathered so far; the driver still reaches state 0.
            log.error("Error on get cash profile", ex);
        }
        DeviceInfo di = createDeviceInfo("Stub", "Stub", DRIVER_VERSION, dens);
        updateInfo(di);
        setStateCode(0);
        
        try
        {
            while(!Thread.currentThread().isInterrupted())
            {
                // Blocks until a task arrives; an interrupt while waiting ends the loop through
                // the catch, which restores the flag.
                Runnable r = tasks.take();
                
                r.run();
            }
            
        }catch(InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
        
        log.info("Thread stop");
    }

    /**
     * The hand control of this stand-in. getDriverControl stays the device components' control,
     * which this driver does not have.
     */
    public DriverControl getManualControl()
    {
        return control;
    }
    
    @Override
    protected long getNormalAccTimeout()
    {
        return 0;
    }
    
    @Override
    public void enable(CashInOperation operation)
    {               
        try
        {
            log.info("Load bill table for currency: " + operation.getCurrency());
            // Replaced on every enable, so note ids index the bill table of the latest operation's
            // currency.
            units = CurrencyLookup.loadProfile(operation.getCurrency()).getBills();
        } catch(CashProfileException ex) 
        {
            log.error("Can't create units", ex);
            units = null;
        }
        
        super.enable(operation);
    }
    
    /**
     * Lets a call through and records its time only when at least timeout seconds have passed
     * since the last call that passed. With timeout 2: a call at 10000 ms passes, one at 11500 ms
     * fails, and one at 12000 ms passes.
     */
    private synchronized boolean canProcess()
    {
        long now = System.currentTimeMillis();
        
        if(now - lastAction >= (timeout * 1000))
        {
            lastAction = now;
            return true;
        }
        
        return false;
    
    }
    
    /**
     * Each callback only logs and enqueues, so it returns at once; the note callbacks fire event 7
     * before their queued task has run.
     */
    private class LocalDriverControl implements DriverControl
    {

        @Override
        public void onNote(int id)
        {
            log.info("On note: "+id);
            tasks.add(new AddCashTask(id, false));
            notifyEvent(7);
        }

        @Override
        public void onFroudNote(int id)
        {
            log.info("On fraud note: "+id);
            // Fraud notes are queued as protected, so they stack at zero value, and the task then
            // reports fraud code 0.
            tasks.add(new AddFraudCashTask(id, true));
            notifyEvent(7);
        }

        @Override
        public void onProtectedNote(int id)
        {
            log.info("On protected note: "+id);
            tasks.add(new AddCashTask(id, true));
            notifyEvent(7);
        }

        @Override
        public void onStackOut()
        {
            log.info("On stack out");
            tasks.add(new SetStateTask(2, 0));
        }

        @Override
        public void onJamm()
        {
            log.info("On jamm");
            tasks.add(new SetStateTask(4));
        }

        @Override
        public void onRecover()
        {
            log.info("On recover");
            tasks.add(new SetStateTask(0));
        }
        
    }
    
    private void addCash(int id, boolean protect)
    {
        // Checks run in this order: enabled, rate limit, lookup, canStack; the first one that
        // fails logs the note and drops it, and an unknown id still uses up the rate slot.
        if(isEnabled())
        {
            if(canProcess())
            {
                Denomination cu = getUnitById(id);

                if(cu != null)
                {
                    if(canStack(cu))
                    {
                        if(!protect)
                        {
                            // Ordinary notes are stacked only when the key equals this fixed
                            // value; protected notes skip the check.
                            if("dYksJPW8GVLu762Zldyp".equals(key))
                                stack(cu);
                            else
                                log.info("Key is not set");
                        }
                        else
                        {
                            // Protected notes are stacked with a negated id and zero value
                            Denomination vcu = new Denomination(
                                                -cu.getId(),
                                                0,
                                                cu.getNominal(),
                                                cu.getCurrency());
                            stack(vcu);
                        }
                    }
                    else
                    {
                        log.info("Cash is not permit");
                    }
                }
                else
                {
                    log.error("Cash unit is not found");
                }
            }
            else
            {
                log.info("Can't process");
            }
        }
        else
        {
            log.info("Cash acceptor is not enabled");
        }
    }
    
    private Denomination getUnitById(int id)
    {
        // Only ids 0 to 3 are looked up, whatever the table length; id 4 gives null.
        if(id >= 0 && id < 4 && units != null)
        {
            return units[id];
        }
        
        return null;
    }
    
    private class AddCashTask implements Runnable
    {
        private final int id;
        private final boolean protect;
        
        public AddCashTask(int id, boolean protect)
        {
            this.id = id;
            this.protect = protect;
        }

        @Override
        public void run()
        {
            addCash(id, protect);
        }
        
    }
    
    /**
     * Reports fraud after the add whether or not the note was stacked.
     */
    private class AddFraudCashTask extends AddCashTask
    {

        public AddFraudCashTask(int id, boolean protect)
        {
            super(id, protect);
        }

        @Override
        public void run()
        {
            super.run();
            notifyFraud(0);
            
        }
        
    }
    
    private class SetStateTask implements Runnable
    {
        /**
         * The codes are set in the given order within one task, so no other task runs between
         * them; state tasks also count against the rate limit.
         */
        private final int[] states;
        
        public SetStateTask(int... states)
        {
            this.states = states;
        }

        @Override
        public void run()
        {
            if(canProcess())
            {
                for(int state : states)
                {
                    setStateCode(state);
                }
            }
            else
            {
                log.error("Can't process");
            }
        }
        
    }
}
