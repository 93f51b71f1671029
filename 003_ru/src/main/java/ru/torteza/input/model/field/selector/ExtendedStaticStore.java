/*
 * Holds a fixed list of selector items whose help text is filled in during init. For each item,
 * init takes the help template registered for the configured application software type. When that
 * template is non-blank, init renders it against the exchange data with StoreHelper and stores the
 * result on the item. Items without such a template keep their help unchanged, and a null list
 * makes init do nothing.
 */
package ru.torteza.input.model.field.selector;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.configuration.AppConfiguration;
import ru.torteza.input.model.ExchangeData;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExtendedStaticStore implements ItemsStore {

    static final long serialVersionUID = 0L;

    private List<SelectorItem> items;

    @JsonCreator
    public ExtendedStaticStore(
            @JsonProperty("items") List<SelectorItem> items
    ) {
        this.items = items;
    }

    @Override
    public List<SelectorItem> getItems() {
        return items;
    }

    public void setItems(List<SelectorItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        return "StaticStore{" +
                "items=" + items +
                '}';
    }

    @Override
    public void init(ExchangeData environment) {
        if (items == null) {
            return;
        }

        for (SelectorItem si : items) {
            String tpl = si.getHelpTplBySoftwateType().get(AppConfiguration.getInstance().getSoftwareType());
            if (tpl != null && !tpl.trim().isEmpty()) {
                si.setHelpBySoftwareType(StoreHelper.processHelpTemplate(tpl, environment.getData()));
            }
        }
    }


}
