/*
 * Builds the coffee machine's selector screens from XML form files and submits drink operations to
 * the server. buildFullnessScreen and buildDrinkScreen each load a form that must have exactly one
 * screen, then fill in the first selector field of that screen. buildFullnessScreen fills it with
 * fill ratios and buildDrinkScreen with one item per drink. getIngredientParts and getBoxLabel
 * read one shared label Properties object, which is loaded on first use under the class lock.
 * processServiceDrink and processBonusDrink build an Operation with fixed sums and named form
 * fields, send it through the context's client interface and log the result or the connector
 * error.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.model.Drink;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.context.PaymentOperations;
import ru.torteza.app.session.Payment;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.form.FormLoader;
import ru.torteza.operation.CashlessData;
import ru.torteza.operation.Operation;
import ru.torteza.parser.ParseException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.PaymentSystem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.system.util.PathUtils;

public final class CoffeeUtils {
    /**
     * Ingredient and box labels, loaded by whichever label getter runs first; it is touched only
     * inside the static synchronized getters, so the load happens once.
     */
    private static Properties labelProperties;

    private static Logger log = Logger.getLogger("pay");

    /**
     * Each selector item's value is a 1-based slot number, looked up in the 0-based fullness map,
     * and its image string holds that slot's capacity. The screen is returned whether or not any
     * item could be filled.
     */
    static ScreenDescription buildFullnessScreen(Map<Integer, Double> fullness,
                                       Locale locale) throws ParseException {
        Form f;
        // Any form that doesn't have exactly one screen is rejected with ParseException before the
        // code indexes screen 0.
        if ((f = FormLoader.loadFile(new File(PathUtils.getAppHome()+"/resources/utility/coffee-fullness.xml"))).getScreenSequence().getScreens().size() != 1)
            throw new ParseException("Wrong number of screens");

        SelectorField sf; ScreenDescription sd;
        // Filling happens only when the first field is a SelectorField whose items are non-null;
        // otherwise the screen comes back as loaded.
        if(!(sd = f.getScreenSequence().getScreens().get(0)).getSequence().getFields().isEmpty() &&
                sd.getSequence().getFields().get(0) instanceof SelectorField &&
                    (sf = (SelectorField)sd.getSequence().getFields().get(0)).getItems() != null) {
            for(SelectorItem si : sf.getItems()) {
                try {
                    // For example, value "3" reads map key 2; with 450.0 stored there and image
                    // "900", the ratio is 450.0/900 = 0.5. An item whose value or image isn't an
                    // integer throws here and is left unchanged by the empty catch.
                    Double fln = fullness.get(Integer.parseInt(si.getValue()) - 1);
                    int range = Integer.parseInt(si.getImage());

                    // A slot missing from the map counts as empty, so its ratio is 0.
                    if (fln == null)
                        fln = 0.0;

                    // The item's own title is used as the MessageFormat pattern, with argument {0}
                    // set to the ratio, and the formatted text replaces that title.
                    si.setTitle(MessageFormat.format(si.getTitle(), fln/range));

                    // The raw fullness and capacity are attached to the item as data under
                    // "curr-fullness" and "curr-range", next to the formatted title.
                    List<InputElement> dt = new LinkedList<InputElement>();
                    dt.add(new InputElement("curr-fullness", null, String.valueOf(fln)));
                    dt.add(new InputElement("curr-range", null, String.valueOf(range)));
                    si.setData(new Data(dt));
                } catch (Exception e) {

                }
            }
        }
                    
        return sd;
    }

    /**
     * Replaces the selector's store with a StaticStore of one item per drink, in the map's value
     * iteration order. Each item uses the drink name as title and the drink id as value. The Drink
     * object itself goes into the item's custom data.
     */
    static ScreenDescription buildDrinkScreen(Map<String, Drink> drinks,
                                       Locale locale) throws ParseException {
        //Формируем форму для выбора напитка
        Form f;
        if ((f = FormLoader.loadFile(new File(PathUtils.getAppHome()+"/resources/utility/coffee-make-drink.xml"))).getScreenSequence().getScreens().size() != 1)
            throw new ParseException("Wrong number of screens");

        SelectorField sf; ScreenDescription sd;
        if(!(sd = f.getScreenSequence().getScreens().get(0)).getSequence().getFields().isEmpty() &&
                sd.getSequence().getFields().get(0) instanceof SelectorField) {
            sf = (SelectorField)sd.getSequence().getFields().get(0);
            List<SelectorItem> items = new LinkedList<SelectorItem>();
            for(Drink d : drinks.values()) {
                // Concatenating with "" turns the name and id into strings; a null name becomes
                // the text "null".
                SelectorItem si = new SelectorItem(d.getNameDrink()+"", d.getId()+"");
                Map<String, Object> data = new HashMap<String, Object>();
                // The Drink is stored under "#coffee.drink", so whoever handles the selection can
                // get the object back without looking it up by id.
                data.put("#coffee.drink", d);
                si.setCustomData(data);
                si.setData(new Data());
                items.add(si);                
            }
            sf.setStore(new StaticStore(items));
        }
                    
        return sd;
    }


    /**
     * Reads property "ing.<index>" and splits it on '|'. It returns the two parts, or null when
     * the key is absent or the split doesn't give exactly two parts. For example, "a|b" gives
     * ["a","b"], while "a|b|c" gives null.
     */
    public static synchronized String[] getIngredientParts(int index) {
	
	    if(labelProperties == null)
    		labelProperties = CoffeeMachineSupport.loadIngredientNames();
	
	    String sres;
	    if((sres = labelProperties.getProperty("ing."+index)) != null) {
	        String[] res;
	        // String.split drops trailing empty strings, so "a|" yields ["a"] and returns null as
	        // well.
	        if((res = sres.split("\\|")).length != 2)
	        return null;

            return res;
	    }
	
	    return null;
    }

    /**
     * Returns property "box.<index>", or null when that key is absent.
     */
    public static synchronized String getBoxLabel(int index) {
	
	    if(labelProperties == null)
    		labelProperties = CoffeeMachineSupport.loadIngredientNames();
	
            return labelProperties.getProperty("box."+index);
    }

    /**
     * Does nothing but log when Coffee.serviceDrink.sid is not configured. Otherwise it sends one
     * operation carrying four fields: drink name as "id1", account as "id2", fio as "user" and the
     * qt count as "sugar". Each field key is written into form, views, titles and input elements
     * alike.
     */
    static void processServiceDrink(AppContext appContext, String fio, String account, String name, int qt) {
        Integer si = AppDefaults.getInstance().getIntegerValue("Coffee.serviceDrink.sid");
        if(si != null) {
            Dealer dealer = null;
            Point point = null;
            PaymentSystem paymentSystem = null;
            // If a lookup throws, that reference and any later ones stay null, and the operation
            // is still sent with those nulls.
            try {
                dealer = ReferenceManager.getInstance().getDealer();
                point = ReferenceManager.getInstance().getPoint();
                paymentSystem = ReferenceManager.getInstance().getPaymentSystem();
            } catch (Exception e) {}
            
            Operation service = new Operation();
            service.setFeHash(PaymentOperations.getDeviceHash());
            service.setService(new Service(si));
            service.setCommission(new Commission(1));
            // The operation id is the next "service-coffee-id" sequence value modulo 32000; for
            // example, 64005 gives 5.
            service.setIdOperation(SequenceManager.nextValue(
                    "service-coffee-id")%
                            32000);
            // The check number is drawn at random from 0..31999 and is unrelated to the operation
            // id.
            service.setCheckNumber(new Random().nextInt(32000));
            service.setDate(new Date());
            service.setDealer(dealer);
            service.setPoint(point);
            service.setPaymentSystem(paymentSystem);
            service.setServiceType(new ServiceType());
            service.setPaymentTool(0);
            service.setCashlessData(new CashlessData());
            service.setPaybackType(0);
            // The second and third sums are 200, matching the keeper payback below; all the other
            // sums are empty.
            service.setSumResult(
                    new SumResult(new Sum(), new Sum(200), new Sum(200), new Sum(), new Sum(), new Sum(), null, null)
            );
            service.setLocale(Locale.getDefault());
            Keeper k = new Keeper();
            // The payback flag is false here and true in processBonusDrink; apart from that, the
            // keeper is set up the same way in both methods.
            k.addPayback(new Sum(200), false);
            service.setKeeper(k);
            service.getForm().put("id1", name);
            service.getViews().put("id1", name);
            service.getTitles().put("id1", "Drink");
            service.getInputElements().put("id1",
                    new InputElement("id1", "Drink", name, name, 0));
            service.getForm().put("id2", account);
            service.getViews().put("id2", account);
            service.getTitles().put("id2", "Login");
            service.getInputElements().put("id2",
                    new InputElement("id2", "Login", account, account, 0));
            service.getForm().put("user", fio);
            service.getViews().put("user", fio);
            service.getTitles().put("user", "User");
            service.getInputElements().put("user",
                    new InputElement("user", "User", fio, fio, 0));
            service.getForm().put("sugar", qt+"");
            service.getViews().put("sugar", qt+"");
            service.getTitles().put("sugar", "Sugar");
            service.getInputElements().put("sugar",
                    new InputElement("sugar", "Sugar", qt+"", qt+"", 0));
            service.setChange(new Keeper());
            // Only ConnectorException is caught and logged; any other exception from process
            // reaches the caller.
            try {
                ProcessingResult uid =
                    appContext.getClientInterface().process(service);
                log.info("Result of service drink process: "+uid);
            } catch (ConnectorException ex) {
                log.error("Error on service drink process", ex);
            }
        } else {
            log.info("Coffee.serviceDrink.sid not set");
        }
    }


    /**
     * Follows the same steps as processServiceDrink, but reads its service id from
     * Coffee.bonus.sid and sets the payback flag to true. It has no "user" field. Instead it
     * copies "id2" from the payment's own "id1" input element and adds a "promoid" field.
     */
    static void processBonusDrink(AppContext appContext, Payment p, String name, int qt, int promoid) {
        Integer si = AppDefaults.getInstance().getIntegerValue("Coffee.bonus.sid");
        if(si != null) {
            Dealer dealer = null;
            Point point = null;
            PaymentSystem paymentSystem = null;
            try {
                dealer = ReferenceManager.getInstance().getDealer();
                point = ReferenceManager.getInstance().getPoint();
                paymentSystem = ReferenceManager.getInstance().getPaymentSystem();
            } catch (Exception e) {}

            Operation service = new Operation();
            service.setFeHash(PaymentOperations.getDeviceHash());
            service.setService(new Service(si));
            service.setCommission(new Commission(1));
            service.setIdOperation(SequenceManager.nextValue(
                    "service-coffee-id")%
                            32000);
            service.setCheckNumber(new Random().nextInt(32000));
            service.setDate(new Date());
            service.setDealer(dealer);
            service.setPoint(point);
            service.setPaymentSystem(paymentSystem);
            service.setServiceType(new ServiceType());
            service.setPaymentTool(0);
            service.setCashlessData(new CashlessData());
            service.setPaybackType(0);
            service.setSumResult(
                    new SumResult(new Sum(), new Sum(200), new Sum(200), new Sum(), new Sum(), new Sum(), null, null)
            );
            service.setLocale(Locale.getDefault());
            Keeper k = new Keeper();
            k.addPayback(new Sum(200), true);
            service.setKeeper(k);
            service.getForm().put("id1", name);
            service.getViews().put("id1", name);
            service.getTitles().put("id1", "Drink");
            service.getInputElements().put("id1",
                    new InputElement("id1", "Drink", name, name, 0));

            InputElement id1;
            // The id2 fields are added only when the payment data holds an "id1" entry. They reuse
            // its key title, value and value title.
            if((id1 = (InputElement)p.getData().get("id1")) != null) {
                service.getForm().put("id2", id1.getValue());
                service.getViews().put("id2", id1.getValueTitle());
                service.getTitles().put("id2", id1.getKeyTitle());
                service.getInputElements().put("id2",
                    new InputElement("id2", id1.getKeyTitle(), id1.getValue(), id1.getValueTitle(), 0));
            }

            service.getForm().put("sugar", qt+"");
            service.getViews().put("sugar", qt+"");
            service.getTitles().put("sugar", "Sugar");
            service.getInputElements().put("sugar",
                    new InputElement("sugar", "Sugar", qt+"", qt+"", 0));

            // The promo id is sent as its decimal string in all four maps, under the title "Promo
            // Id".
            service.getForm().put("promoid", promoid+"");
            service.getViews().put("promoid", promoid+"");
            service.getTitles().put("promoid", "Promo Id");
            service.getInputElements().put("promoid",
                    new InputElement("promoid", "Promo Id", promoid+"", promoid+"", 0));
            
            service.setChange(new Keeper());
            try {
                ProcessingResult uid =
                    appContext.getClientInterface().process(service);
                // This log text is the same one used for service drinks.
                log.info("Result of service drink process: "+uid);
            } catch (ConnectorException ex) {
                log.error("Error on service drink process", ex);
            }
        } else {
            log.info("Coffee.bonus.sid not set");
        }
    }
}
