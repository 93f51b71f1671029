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

/**
 * Упаковщик формы: объединяет поля экранов в общие экраны ввода.
 */
public class FormPacker {

    /**
     * Flag 1 turns packing on. With it off, or with a null form, the same form comes back
     * untouched. When packing, the form's screen sequence is replaced in place and its loose
     * fields are kept.
     */
    public static Form pack(Form form, int params) {
        // Признак упаковки формы
        boolean enable = ParserParams.hasFlag(params, 1);

        // Если сжатие данных включено - производим сжатие формы
        if (enable && form != null) {
            ScreenSequence formSequence = form.getScreenSequence();
            List<ScreenDescription> packScreenSequence = packScreenSequence(formSequence, params);
            form.setScreenSequence(new ScreenSequence(packScreenSequence, formSequence.getFields()));
        }

        return form;
    }

    /**
     * Non-info screens are not kept themselves. Only their fields survive, merged into "letter"
     * screens. Flag 2 folds info screens into the merge as well, instead of keeping them as
     * separators. The first non-null barcode scanner met is attached to every group screen.
     */
    private static List<ScreenDescription> packScreenSequence(ScreenSequence formSequence, int params) {
        List<ScreenDescription> sdList = new ArrayList<ScreenDescription>();
        FieldSequence resultSequence = new FieldSequence(new ArrayList<IdentityField>());
        BarcodeScanner barcodeScanner = null;

        for (ScreenDescription sd : formSequence.getScreens()) {
            // Обрабатываем ScreenDescription. Если встречаем экран типа = info,
            // то группируем все собранные на данном этапе поля (sequance) при
            // этом если элемент расписан как
            //
            // <on-screen>
            //     <letter>
            //     ....
            //     </letter>
            //     <letter>
            //     ....
            //     </letter>
            // </on-screen>
            //
            // то эти данные тоже группируем
            // Все данные аккумулируем в наш экран sequance
            // Затем тип = info оставляем, чтобы не упустить в мобильном клиенте

            if (barcodeScanner == null)
                barcodeScanner = sd.getBarcodeScanner();

            boolean ignoreInfo = ParserParams.hasFlag(params, 2);
            // An info screen closes the group collected so far and is then kept itself, so the
            // client still shows it between input screens. Its own fields still go through the
            // merge below.
            if ("info".equals(sd.getType()) && !ignoreInfo) {
                if (resultSequence.getFields() != null && !resultSequence.getFields().isEmpty())
                    sdList.add(createGroupScreen(resultSequence, barcodeScanner));
                sdList.add(sd);
                resultSequence = new FieldSequence(new ArrayList<IdentityField>());
            }

            FieldSequence sequence = sd.getSequence();
            if (sequence != null) {
                // Экран не null
                FieldSequence packFieldSequence = packFieldSequence(sequence, params);
                // Добавляем данные
                resultSequence.getFields().addAll(packFieldSequence.getFields());
            }
        }
        // Если данные еще не пакизаны - упаковываем их
        if (resultSequence.getFields() != null && !resultSequence.getFields().isEmpty())
            sdList.add(createGroupScreen(resultSequence, barcodeScanner));
        return sdList;
    }

    private static ScreenDescription createGroupScreen(FieldSequence resultSequence, BarcodeScanner scanner) {
        // Создаем новый вводной экран и вставлям в него данные
        ScreenDescription screenDescription = new ScreenDescription("letter");
        screenDescription.setSequence(resultSequence);
        screenDescription.setBarcodeScanner(scanner);

        return screenDescription;
    }

    /**
     * Flag 4 drops the numeric field with id "#sum". Fields keep their source order. Selector
     * items are changed in place, so the original selector objects come out holding packed nested
     * sequences.
     */
    private static FieldSequence packFieldSequence(FieldSequence sequence, int params) {
        // Если передан параметр "не показывать сумму", то поле
        // с id = #sum пропускается
        boolean ignoreSumin = ParserParams.hasFlag(params, 4);

        FieldSequence resultSequence = new FieldSequence(new ArrayList<IdentityField>());
        // Обрабатываем группы полей
        for (IdentityField field : sequence.getFields()) {
            if (field.isNumeric()) {
                // Для числового поля проверяем, не является ли оно полем суммы
                String id = field.getId();
                if ("#sum".equals(id) && ignoreSumin) {
                    // Если это поле суммы и задан флаг "ingoreSumin",
                    // то пропускаем поле
                    continue;
                }
            }
            if (field instanceof SelectorField) {
                // Если поле типа селектор, то упаковываем вложенные
                // последовательности его элементов рекурсивно
                SelectorField selectorField = (SelectorField) field;
                for (SelectorItem item : selectorField.getItems()) {
                    // A selector item may carry its own screen sequence under "#sequence". It is
                    // packed recursively with the same flags and replaces the old entry in the
                    // item's custom data. Custom data of any other type is left alone.
                    Object obj = item.getCustomData().get("#sequence");
                    if (obj instanceof SequenceCustomData) {
                        SequenceCustomData scd = (SequenceCustomData) obj;
                        ScreenSequence screenSequence = scd.getScreenSequence();
                        if (screenSequence != null) {
                            List<ScreenDescription> packScreenSequence = packScreenSequence(screenSequence, params);
                            ScreenSequence data = new ScreenSequence(packScreenSequence, screenSequence.getFields());
                            item.getCustomData().put("#sequence", new SequenceCustomData(data));
                        }
                    }
                }
            }
            resultSequence.getFields().add(field); // добавляем всегда. Контроль за компоновкой выходного файла
        }
        return resultSequence;
    }
}
