/*
 * Describes a payment scenario: entry screen names, a table of screens keyed by id, payment and
 * prefill settings, and two integer values. It is built by Jackson through the annotated
 * constructor or by code through the longer constructors. The screen table can grow lazily: the
 * first getScreenById call runs loadSlave, which merges the screens from the optional parser and
 * marks the scenario loaded whether or not parsing succeeded. Both methods lock the instance, so
 * concurrent first lookups cause a single parse.
 */
package ru.torteza.input.model.advanced;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.PrefillItem;
import ru.torteza.input.model.RowParams;
import ru.torteza.keeper.annotation.documentation.FieldDoc;
import ru.torteza.keeper.annotation.documentation.TypeDoc;

@TypeDoc("Сценарий оплаты")
public class Scenario implements Serializable {

    @FieldDoc("Название первого экрана")
    private final String begin;
    @FieldDoc("")
    private final String beginProcess;

    @FieldDoc("")
    private final String beginEdit;
    private final String cardHandler;
    private final String changeNumber;
    @FieldDoc(key = "Код экрана", value = "Экраны логики оплаты")
    private final Map<String, AdvancedScreenDescription> screens;
    @FieldDoc("Параметры оплаты")
    private final PaymentParams paymentParams;
    @FieldDoc(key = "Название параметра", value = "Значение параметра")
    private final Map<String, PrefillItem> prefillItem;
    /**
     * Both values are stored as given and only returned; this class never interprets either of
     * them.
     */
    private final int features;
    private final int checkFeatures;
    /**
     * Optional source of extra screens; when it is null, loadSlave adds nothing.
     */
    private final SlaveScenarioParser screenParser;
    /**
     * Becomes true after the first loadSlave run, including a failed one, and never goes back to
     * false, so getScreenById does not retry a failed parse.
     */
    private volatile boolean loaded;
    
    @FieldDoc("Название первого экрана в случае использования шаблона")
    private String beginTemplate;
    
    @FieldDoc("Название первого экрана в случае изменения данных из шаблона")
    private String beginTemplateEdit;
    
	/**
	 * Not set by the Jackson constructor; it is filled only by the two longest constructors or the
	 * setter, and otherwise stays null.
	 */
	private Map<String, RowParams> rowParams;
	
	public static final long serialVersionUID = 0L;

    @JsonCreator
    public Scenario(@JsonProperty("begin") String begin,
                    @JsonProperty("beginProcess") String beginProcess,
                    @JsonProperty("beginEdit") String beginEdit, @JsonProperty("cardHandler") String cardHandler,
                    @JsonProperty("changeNumber") String changeNumber,
                    @JsonProperty("screens") Map<String, AdvancedScreenDescription> screens,
                    @JsonProperty("paymentParams") PaymentParams paymentParams,
                    @JsonProperty("prefillItem") Map<String, PrefillItem> prefillItem,
                    @JsonProperty("features") int features,
                    @JsonProperty("checkFeatures") int checkFeatures,
                    @JsonProperty("screenParser") SlaveScenarioParser screenParser) {
        this.begin = begin;
        this.beginProcess = beginProcess;
        this.beginEdit = beginEdit;
        this.cardHandler = cardHandler;
        this.changeNumber = changeNumber;
        this.paymentParams = paymentParams;
        this.prefillItem = prefillItem;
        this.features = features;
        this.checkFeatures = checkFeatures;
        this.screenParser = screenParser;

        // Keeps the caller's map itself, not a copy, so changes on either side are shared and the
        // map must be mutable for addScreen and loadSlave. A null argument becomes an empty
        // HashMap so those writes always have a target.
        if (screens != null) {
            this.screens = screens;
        } else {
            this.screens = new HashMap<>();
        }


    }
    
    /**
     * Adds beginTemplate to the Jackson constructor; each longer constructor below chains to the
     * previous one and sets one more field.
     */
    public Scenario(String begin, String beginProcess, String beginEdit,
			String cardHandler, String changeNumber,
			Map<String, AdvancedScreenDescription> screens, PaymentParams paymentParams,
			Map<String, PrefillItem> prefillItem, int features, int checkFeatures,
			SlaveScenarioParser screenParser, String beginTemplate) {
		this(begin, beginProcess, beginEdit, cardHandler, changeNumber, 
				screens, paymentParams, prefillItem, features, checkFeatures,
				screenParser);
		
		this.beginTemplate = beginTemplate;
	}
    
    public Scenario(String begin, String beginProcess, String beginEdit,
			String cardHandler, String changeNumber,
			Map<String, AdvancedScreenDescription> screens, PaymentParams paymentParams,
			Map<String, PrefillItem> prefillItem, int features, int checkFeatures,
			SlaveScenarioParser screenParser, String beginTemplate,
	        Map<String, RowParams> rowParams) {
		this(begin, beginProcess, beginEdit, cardHandler, changeNumber, 
				screens, paymentParams, prefillItem, features, checkFeatures, 
				screenParser, beginTemplate);
		
		this.rowParams = rowParams;
	}
    
    public Scenario(String begin, String beginProcess, String beginEdit,
			String cardHandler, String changeNumber,
			Map<String, AdvancedScreenDescription> screens, PaymentParams paymentParams,
			Map<String, PrefillItem> prefillItem, int features, int checkFeatures,
			SlaveScenarioParser screenParser, String beginTemplate,
	        Map<String, RowParams> rowParams, String beginTemplateEdit) {
		this(begin, beginProcess, beginEdit, cardHandler, changeNumber, 
				screens, paymentParams, prefillItem, features, checkFeatures, 
				screenParser, beginTemplate, rowParams);
		
		this.beginTemplateEdit = beginTemplateEdit;
	}

    /**
     * Keys the screen by its description's id, so the description must be non-null. A screen whose
     * id is already present replaces the old entry, and a null screen is ignored. A later
     * loadSlave can overwrite this entry with a parsed screen that has the same id.
     */
    public void addScreen(AdvancedScreenDescription screen) {
        if (screen != null) {
            screens.put(screen.getDescription().getId(), screen);
        }
    }

    public synchronized AdvancedScreenDescription getScreenById(String id) {

        // The first call parses the extra screens before the lookup, so an id that only the parser
        // defines is still found; an unknown id yields null.
        if (!loaded) {
            loadSlave();
        }
        return screens.get(id);
    }

    public String getBegin() {
        return begin;
    }

    public String getBeginEdit() {
        return beginEdit;
    }

    public String getBeginProcess() {
        return beginProcess;
    }

    /**
     * Read-only view of the live map that reflects later additions, but it does not call
     * loadSlave, so parsed screens show up only after a lookup or an explicit load.
     */
    public Map<String, AdvancedScreenDescription> getScreens() {
        return Collections.unmodifiableMap(screens);
    }


    public PaymentParams getPaymentParams() {
        return paymentParams;
    }

    public Map<String, PrefillItem> getPrefillItem() {
        return prefillItem;
    }

    public String getCardHandler() {
        return cardHandler;
    }

    public String getChangeNumber() {
        return changeNumber;
    }

    public int getFeatures() {
        return features;
    }

    public int getCheckFeatures() {
        return checkFeatures;
    }
    
	public String getBeginTemplate() {
		return beginTemplate;
	}
	public String getBeginTemplateEdit() {
	    return beginTemplateEdit;
	}
	
	public void setBeginTemplateEdit(String beginTemplateEdit) {
        this.beginTemplateEdit = beginTemplateEdit;
    }

	public void setBeginTemplate(String beginTemplate) {
		this.beginTemplate = beginTemplate;
	}

	public synchronized void loadSlave() {
        Map<String, AdvancedScreenDescription> screensMap;
        try {
            // The assignment inside the condition runs parse only when a parser exists and skips a
            // null result. putAll lets parsed screens overwrite entries with the same id, and
            // calling this method again parses and merges again.
            if (screenParser != null && (screensMap = screenParser.parse()) != null) {
                screens.putAll(screensMap);
            }
        } catch (SlaveScenarioException e) {
            // a failed slave parse leaves only the screens already present
        } finally {
            // Set in finally so that any exception still marks loading done; unchecked exceptions
            // then propagate to the caller.
            loaded = true;
        }
    }
    
	public Map<String, RowParams> getRowParams() {
		return rowParams;
	}

	public void setRowParams(Map<String, RowParams> rowParams) {
		this.rowParams = rowParams;
	}
	
    @Override
	public String toString() {
        return "Scenario{" + "begin=" + begin + ", beginProcess=" + beginProcess
			+ ", beginEdit=" + beginEdit + ", screens=" + screens + ", paymentParams=" + paymentParams
			+ '}';
    }

}
