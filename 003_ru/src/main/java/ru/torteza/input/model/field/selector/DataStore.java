/*
 * Builds selector items from a list of Data records kept in the exchange data under the configured
 * key. init must run before getItems: it drops the cached result, checks that the entry exists and
 * is a List, and keeps it as the source. getItems then converts each record once and caches the
 * list until the next init. With no source, getItems returns a new empty list and caches nothing.
 */
package ru.torteza.input.model.field.selector;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.field.InitException;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DataStore implements ItemsStore {

	static final long serialVersionUID = 0L;

	private String key;

	@SuppressWarnings("UnusedDeclaration")
	private List<Data> dataSource;
	@SuppressWarnings("UnusedDeclaration")
	private List<SelectorItem> result;

	@JsonCreator
	public DataStore(
		@JsonProperty("key") String key
	) {
		this.key = key;
	}

	@Override
	public void init(ExchangeData environment)
			throws InitException {
		// Dropping the cache forces the next getItems to rebuild from the source set below.
		result = null;
		Object data = environment.getData().get(key);
		if (data == null) {
			throw new InitException("DataStore " + key + " is not initialized. No data.");
		}
		if (!(data instanceof List)) {
			throw new InitException("DataStore " + key + " is not initialized. Wrong type.");
		}
		// Only the outer List type is checked; the elements are treated as Data only when getItems
		// iterates them.
		dataSource = (List<Data>) data;
	}

	@Override
	public List<SelectorItem> getItems() {
		if (dataSource == null) {
			return new ArrayList<SelectorItem>();
		}
		if (result == null) {
			List<SelectorItem> items = new ArrayList<SelectorItem>();
			for (Data d : dataSource) {
				SelectorItem si = new SelectorItem();
				si.setData(d);

				Map<String, InputElement> elements = StoreHelper.convert(d.getElements());
				InputElement ie;
				// A "title" element takes precedence over "#title"; when neither exists, the item
				// carries only its Data, with no title, value or image.
				if ((ie = elements.get("title"))!= null || (ie = elements.get("#title"))!= null) {
					si.setTitle(ie.getValueTitle());
					si.setValue(ie.getValue());
					// The image is read only when a title element was found.
					InputElement ieI = elements.get("image");
					if (ieI != null) {
						si.setImage(ieI.getValue());
					}
				}

				items.add(si);
			}
			result = items;
		}
		return result;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<Data> getDataSource() {
		return dataSource;
	}

	public void setDataSource(List<Data> dataSource) {
		this.dataSource = dataSource;
	}

	public List<SelectorItem> getResult() {
		return result;
	}

	public void setResult(List<SelectorItem> result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "DataStore " +
			"[key='" + key + '\'' +
			", dataSource=" + dataSource +
			", result=" + result +
			']';
	}
}
