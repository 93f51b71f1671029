/*
 * Searches one serial port for one device out of a set of candidate descriptions and returns the
 * first match, or null. It first retries a previously found device on that device's own stored
 * port parameters. It then collects the candidates that the shared filter allows and whose serial
 * searchable accepts the port name, sorts them, and probes each with the parameter sets its
 * searchable gives for this searcher's priority. Every hit is reported to filter.onFound. cancel
 * sets a flag that is checked between steps, and the check aborts the search by throwing
 * BreakException.
 */
package ru.torteza.hardware.search;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

/**
 * Поиск устройств на серийном порту
 */
class SerialPortSearcher
{

    Logger log = LoggerFactory.getLogger("port-searcher");
    private SerialPort port;
    private Collection<DeviceDescription> descriptions;
    /**
     * This is the device known to be on this port from an earlier search, or null.
     */
    private ConnectedDevice current;
    private SearchFilter filter;
    private PortSearcherListener searcherListener;
    /**
     * This is the parameter priority passed to getSearchParams; the runnable sets it to the pass
     * number.
     */
    private int order;
    private boolean getInfo;
    private boolean cancel;

    /**
     * Класс поиска на серийном порту
     *
     * @param port         порт (настройки не важны)
     * @param descriptions типы устройств для поиска
     * @param current      подключенное устройство, что находится на данном порту. Предыдущее устройство на. порту
     * @param filter       фильтр поиска (для исключений)
     * @param listener     слушатель поиска
     * @param order        приоритет параметров поиска
     * @param getInfo      быть детализированным
     */
    public SerialPortSearcher(SerialPort port, Collection<DeviceDescription> descriptions, ConnectedDevice current, SearchFilter filter, PortSearcherListener listener, int order, boolean getInfo)
    {
        if (port == null)
        {
            throw new NullPointerException("SerialPort");
        }
        if (descriptions == null)
        {
            throw new NullPointerException("DeviceDescription");
        }
        if (filter == null)
        {
            throw new NullPointerException("SearchFilter");
        }
        this.port = port;
        this.descriptions = descriptions;
        this.current = current;
        this.filter = filter;
        this.searcherListener = listener;
        this.order = order;
        this.getInfo = getInfo;
    }

    /**
     * Прервать поиск
     */
    public void cancel()
    {
        cancel = true;
    }

    /**
     * Выполнить поиск на порту
     *
     * @return найденное устройство либо null
     */
    public ConnectedDevice search()
    {
        try
        {
            long total1 = System.currentTimeMillis();
            // первоначально пробуем уже выбранное ранее устройство
            if (current != null && descriptions.contains(current.getDescription()))
            {
                Searchable src = HardwareLookup.createSearchable(current.getDescription());
                if (src != null && src.getSerialSearchable() != null)
                {
                    try
                    {
                        info("Search previous device on port: {}" + port.getName());
                        // если конечно данный тип устройств вообще искать
                        notifyProgress(current.getDescription(), current.getPort().getParams());
                        // This probe uses the old port object with its saved parameters, not the
                        // port being searched. A non-null result means the device reports a
                        // different type than before.
                        DeviceDescription dd = src.getSerialSearchable().search(current.getPort());
                        if (dd != null)
                        {
                            notifyProgress(dd, current.getPort().getParams());
                        }
                        info("    >>>Found, " + current.getPort() + "," + current.getPort().getParams() + (dd != null ? ", ANOTHER TYPE: " + dd : ""));
                        // A null result from the probe keeps the previous description.
                        dd = dd == null ? current.getDescription() : dd;
                        filter.onFound(dd);
                        // The result is bound to the searched port, while the parameters used were
                        // those of the old port.
                        return new ConnectedDevice(port, dd);
                    }
                    catch (NotFoundException ex)
                    {
                        info("    Not found");
                    }
                }
            }
            checkCancel();

            // список обработчиков
            List<ComplexSearchable> ses = new LinkedList<ComplexSearchable>();
            // ищем только те, кто не занят
            for (DeviceDescription dd : descriptions)
            {
                // The same filter instance is shared with tasks on other ports that call onFound
                // on it. This pass drops types that the filter rejects for this port name.
                if (!filter.isAllowed(dd, port.getName()))
                {
                    continue;
                }
                Searchable src = HardwareLookup.createSearchable(dd);
                // A candidate needs a serial searchable whose canSearch accepts this port's name
                // prefix and mask.
                if (src != null && src.getSerialSearchable() != null && src.getSerialSearchable().canSearch(port))
                {
                    ses.add(new ComplexSearchable(src, dd));
                }
                else
                {
                    info("Searchable of '" + dd.getCategory() + "'"
                            + " & '" + dd.getType() + "' is not found");
                }
            }
            checkCancel();

            if (ses.isEmpty())
            {
                return null;
            }

            Collections.sort(ses, new SearchablePriorityComparator());

            for (ComplexSearchable cs : ses)
            {
                checkCancel();

                DeviceDescription dd = cs.getDescription();
                // The filter is asked again because tasks on other ports may have reported finds
                // since the list was built.
                if (!filter.isAllowed(dd, port.getName()))
                {
                    continue;
                }
                // непосредственно поиск
                info("Search: " + dd.getName());

                Searchable src = cs.getSearchable();
                info("    On params priority: " + order);
                // With the BaseSearchable defaults, priority 0 yields 9600 8-1-N, and every higher
                // priority yields an empty array, which the next check skips.
                SerialParams[] params = src.getSerialSearchable().getSearchParams(order);

                if (params == null || params.length == 0)
                {
                    info("    Continue");
                    continue;
                }

                long st = System.currentTimeMillis();
                for (SerialParams sp : params)
                {
                    checkCancel();
                    notifyProgress(dd, sp);
                    // This check is repeated for each parameter set, so a device claimed elsewhere
                    // during this loop is not probed further.
                    if (filter.isAllowed(dd, port.getName()))
                    {
                        info("    " + sp);
                        // The port must carry this parameter set before the searchable talks to
                        // it.
                        port.putParams(sp);
                        try
                        {
                            DeviceDescription found = src.getSerialSearchable().search(port);
                            found = found == null ? dd : found;
                            info("    >>>Found, " + port + "," + sp);
                            filter.onFound(found);
                            return new ConnectedDevice(port, found);
                        }
                        catch (NotFoundException ex)
                        {
                            info("    Not found");
                        }
                    }
                }
            }
            info("    Total scan timeout: " + (System.currentTimeMillis() - total1) + " ms");
        }
        catch (BreakException ex)
        {
            return null;
        }
        catch (Throwable ex)
        {
            log.error("Unknown exception", ex);
        }
        return null;
    }

    @SuppressWarnings("unused")
    private void checkDuration(DeviceDescription dd, SerialPort port, SerialParams sp, long duration)
    {
    }

    /**
     * Called between steps so that a cancel from another thread takes effect before the next
     * probe, not in the middle of one.
     */
    private void checkCancel() throws BreakException
    {
        if (cancel)
        {
            throw new BreakException("Search is break");
        }
    }

    private void notifyProgress(DeviceDescription dd, SerialParams params)
    {
        if (searcherListener != null)
        {
            searcherListener.onProgress(dd, params.toString());
        }
    }

    private void info(Object message)
    {
        // %5s pads the port name on the left to five characters. For example, "COM1" becomes "
        // COM1", and longer names are left as they are.
        log.info(String.format("%5s", port.getName()) + "# " + message);
    }

}
