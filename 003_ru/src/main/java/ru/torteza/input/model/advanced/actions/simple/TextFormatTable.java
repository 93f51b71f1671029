/*
 * Builds one text block from a list of rows held in the context under inputData. Each row that has
 * elements and passes the filter gets its own copy of the template with every ${name} placeholder
 * filled, and the copies are joined in row order. The result is stored under key before
 * context.execute() continues.
 */
package ru.torteza.input.model.advanced.actions.simple;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

public class TextFormatTable implements ActionElement {

	public static final long serialVersionUID = 0L;

	private String key;
	private String template;
	private String inputData;
	private String filter;
	private String defaultValue;

	public String getInputData() {
		return inputData;
	}

	public String getKey() {
		return key;
	}

	public String getTemplate() {
		return template;
	}

	public void setInputData(String inputData) {
		this.inputData = inputData;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getFilter() {
		return filter;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	@Override
	public void execute(ActionContext context) throws ExecuteException {
		if (key == null) {
			throw new ExecuteException("Key not set");
		}
		if (template == null) {
			throw new ExecuteException("Template not set");
		}
		if (inputData == null) {
			throw new ExecuteException("InputData not set");
		}

		// Placeholder names are parsed once and reused for every row; only these names are
		// substituted, so any other ${...} text stays literal.
		Set<String> keys = StoreHelper.parceTemplate(template);
		Object data = context.getData().get(inputData);
		StringBuilder sb = new StringBuilder();

		// A missing entry also fails this check, giving "null is not NestedData"; an empty list
		// stores an empty string.
		if (data instanceof List) {
			for (Data d : (List<Data>) data) {
				String wt = template;
				if (d.getElements() != null && isFilterCorrect(d.getElements())) {
					Map<String, InputElement> items = StoreHelper.convert(d.getElements());
					for (String k : keys) {
						InputElement ie = items.get(k);
						String value = null;
						if (ie != null) {
							// The title wins unless it is null or empty: value "7" with title
							// "Seven" gives "Seven", with title "" gives "7"; blank results fall
							// back to defaultValue or "".
							value = (ie.getValueTitle() == null || ie.getValueTitle().isEmpty())
									? ie.getValue() : ie.getValueTitle();
						}
						if (value == null || value.trim().isEmpty()) {
							value = defaultValue == null ? "" : defaultValue;
						}
						wt = wt.replace("${" + k + "}", value);
					}
					sb.append(wt);
				}
			}
		} else {
			throw new ExecuteException(data + " is not NestedData");
		}

		context.put(key, new InputElement(key, "", sb.toString()));
		context.execute();
	}

	/**
	 * Filter clauses are split on ";" and all must hold: "a=b" needs element a with value exactly
	 * "b", while bare "a" needs element a with a non-null but blank value. "a=" splits to just
	 * ["a"] and so acts as bare "a", and a clause with two or more "=" only needs element a
	 * present. A null or blank filter accepts every row.
	 */
	private boolean isFilterCorrect(List<InputElement> elements) {
		String localFilter = filter;
		if (localFilter != null && !localFilter.trim().isEmpty()) {
			String[] split = localFilter.split("\\;");
			Map<String, InputElement> map = StoreHelper.convert(elements);
			for(String s:split){//"a=b"
				String[] split1 = s.split("=");
				if(!map.containsKey(split1[0]))return false;
				if(map.get(split1[0])==null)return false;
				if(split1.length==1){
					if(map.get(split1[0]).getValue()==null || !map.get(split1[0]).getValue().trim().isEmpty())return false;
				}
				else if(split1.length==2 && !split1[1].equals(map.get(split1[0]).getValue())){
					return false;
				}
			}
			return true;
		} 
		return true;
	}

}
