/*
 * Rewrites a form's screen sequence so runs of ordinary screens collapse into single "letter"
 * screens holding all their fields, with "info" screens kept as breaks between runs. flatten
 * applies this only when flag 1 is set, flattenScreens does the merging, and flattenFields filters
 * fields and recurses into selector items whose "#sequence" data holds a nested screen sequence,
 * replacing that data in place.
 */
package ru.torteza.parser.uni;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.ScreenSequence;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.custom.SequenceCustomData;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.parser.ParserParams;

public final class FormSequenceFlattener {

	private FormSequenceFlattener() {
	}

	public static Form flatten(Form form, int flags) {
		boolean enable = ParserParams.hasFlag(flags, 1);
		if (enable && form != null) {
			ScreenSequence seq = form.getScreenSequence();
			List<ScreenDescription> newSequence = flattenScreens(seq, flags);
			// The new sequence keeps the old sequence's field list; only the screens change, on
			// the same Form object that is returned.
			form.setScreenSequence(new ScreenSequence(newSequence, seq.getFields()));
		}
		return form;
	}

	/**
	 * Example: screens A, B, info I, C without flag 2 give letter(A and B fields), I, letter(I's
	 * fields and C fields), because an info screen's own sequence is still merged after it starts
	 * the new run. Screens contributing no fields produce no letter screen, so input without
	 * fields or info screens gives an empty list.
	 */
	private static List<ScreenDescription> flattenScreens(ScreenSequence screens, int flag) {
		List<ScreenDescription> sdList = new ArrayList<ScreenDescription>();
		FieldSequence resultSequence = new FieldSequence(new ArrayList<IdentityField>());
		BarcodeScanner bs = null;
		for (ScreenDescription sd : screens.getScreens()) {
			// The first non-null scanner met is kept and attached to every merged screen created
			// from then on.
			if (bs == null) {
				bs = sd.getBarcodeScanner();
			}
			// With flag 2 an info screen is treated like any other: its fields are merged and the
			// screen itself is dropped.
			boolean ignoreInfo = ParserParams.hasFlag(flag, 2);
			if ("info".equals(sd.getType()) && !ignoreInfo) {
				if (resultSequence.getFields() != null && !resultSequence.getFields().isEmpty()) {
					sdList.add(newScreenDescription(resultSequence, bs));
				}
				sdList.add(sd);
				resultSequence = new FieldSequence(new ArrayList<IdentityField>());
			}
			FieldSequence sequence = sd.getSequence();
			if (sequence != null) {
				sequence = flattenFields(sequence, flag);
				resultSequence.getFields().addAll(sequence.getFields());
			}
		}
		if (resultSequence.getFields() != null && !resultSequence.getFields().isEmpty()) {
			sdList.add(newScreenDescription(resultSequence, bs));
		}
		return sdList;
	}

	private static ScreenDescription newScreenDescription(FieldSequence resultSequence, BarcodeScanner bs) {
		ScreenDescription screenDescription = new ScreenDescription("letter");
		screenDescription.setSequence(resultSequence);
		screenDescription.setBarcodeScanner(bs);
		return screenDescription;
	}

	private static FieldSequence flattenFields(FieldSequence sequence, int flag) {
		boolean ignoreSumin = ParserParams.hasFlag(flag, 4);
		FieldSequence resultSequence = new FieldSequence(new ArrayList<IdentityField>());
		for (IdentityField field : sequence.getFields()) {
			if (field.isNumeric()) {
				String id = field.getId();
				// With flag 4 a numeric field with id "#sum" is left out of the result.
				if ("#sum".equals(id) && ignoreSumin) {
					continue;
				}
			}
			if (field instanceof SelectorField) {
				// Item custom data is changed directly, so the caller's selector items end up
				// holding the flattened nested sequence.
				for (SelectorItem item : ((SelectorField) field).getItems()) {
					Object object = item.getCustomData().get("#sequence");
					if (object instanceof SequenceCustomData) {
						SequenceCustomData sequenceData = (SequenceCustomData) object;
						ScreenSequence screenSequence = sequenceData.getScreenSequence();
						if (screenSequence != null) {
							final List<ScreenDescription> newScreenSequence = flattenScreens(screenSequence, flag);
							ScreenSequence data = new ScreenSequence(newScreenSequence, screenSequence.getFields());
							item.getCustomData().put("#sequence", new SequenceCustomData(data));
						}
					}
				}
			}
			resultSequence.getFields().add(field);
		}
		return resultSequence;
	}

}
