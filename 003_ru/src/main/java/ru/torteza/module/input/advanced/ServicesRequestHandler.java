/*
 * Answers every request with the same fixed result after a two-second pause: two service records,
 * each a Data of seven InputElements, are wrapped as the nested list "services" inside one
 * otherwise empty Data. The result is the same for any requestData passed in.
 */
package ru.torteza.module.input.advanced;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.NestedData;
import ru.torteza.input.model.advanced.actions.request.Connector;
import ru.torteza.input.model.advanced.actions.request.ConnectorException;
import ru.torteza.input.model.advanced.actions.request.RequestData;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.ThreadUtil;

public final class ServicesRequestHandler implements Connector {

    private QueuedServerConnector connector;

    /**
     * Private, so this class can only be instantiated from code inside itself.
     */
    private ServicesRequestHandler(QueuedServerConnector connector) {
        super();
    }

    @Override
    public final Response<Data> request(RequestData requestData) throws ConnectorException {
        // Blocks the calling thread for 2000 ms before any result is built, so callers must not
        // invoke this on a thread that has to stay responsive.
        ThreadUtil.sleep(2000L);

        List<Data> data = new LinkedList<Data>();
        List<InputElement> elements;

        elements = new LinkedList<InputElement>();
        // The five constructor arguments are passed as listed; the two records built here and
        // below are identical except for their title and kbk elements.
        elements.add(new InputElement("title", "Заголовок", "service1", "Оплата услуги 1", 0));
        elements.add(new InputElement("inn", "ИНН", "6662096739", "6662096739", 0));
        elements.add(new InputElement("name", "Наименование учреждения", "МОУ ДОД ДДТ", "МОУ ДОД ДДТ", 0));
        elements.add(new InputElement("kpp", "КПП", "666201001", "666201001", 0));
        elements.add(new InputElement("account", "Номер лицевого счета", "1502631106310106", "1502631106310106", 0));
        elements.add(new InputElement("kbk", "КБК", "90630201040040000130", "90630201040040000130", 0));
        elements.add(new InputElement("admin_code", "admin_code", "15", "158", 0));
        data.add(new Data(elements));

        elements = new LinkedList<InputElement>();
        elements.add(new InputElement("title", "Заголовок", "service2", "Оплата услуги 2", 0));
        elements.add(new InputElement("inn", "ИНН", "6662096739", "6662096739", 0));
        elements.add(new InputElement("name", "Наименование учреждения", "МОУ ДОД ДДТ", "МОУ ДОД ДДТ", 0));
        elements.add(new InputElement("kpp", "КПП", "666201001", "666201001", 0));
        elements.add(new InputElement("account", "Номер лицевого счета", "1502631106310106", "1502631106310106", 0));
        elements.add(new InputElement("kbk", "КБК", "90630399040040000180", "90630399040040000180", 0));
        elements.add(new InputElement("admin_code", "admin_code", "15", "158", 0));
        data.add(new Data(elements));

        // The records are not returned as a list but placed under the nested name "services", so
        // callers must read them through the nested data of the returned Data.
        Data nested = new Data();
        nested.setNestedData(new NestedData("services", data));
        return new Response<Data>(0, 0, nested);
    }
}
