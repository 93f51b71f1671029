package ru.torteza.input.model.advanced.actions.validator.sequence.storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.input.model.advanced.configuration.AppConfiguration;

/**
 * Реестр последовательностей
 */
public final class SequenceRegistry {
    /**
     * Единственный экземпляр класса
     */
    private static SequenceRegistry instance;
    /**
     * Хранилище последовательностей
     */
    private final Map<String, Sequence> sequences;

    /**
     * Конструктор
     */
    private SequenceRegistry() {
        this.sequences = new HashMap<>();
    }

    /**
     * Получение экземпляра класса
     *
     * @return Возвращает экземпляр класса
     */
    public synchronized static SequenceRegistry getInstance() {
        if (instance == null) {
            instance = new SequenceRegistry();
        }
        return instance;
    }

    /**
     * Получение последовательности
     *
     * @param name наименование последовательности
     * @return Возвращает последователность
     * @throws Exception в случае ошибки
     */
    public final synchronized Sequence getSequence(String name) throws Exception {
        // One FileSequence is kept per name, so all generators sharing a name synchronize on the
        // same instance and see one counter.
        if (sequences.containsKey(name)) {
            return sequences.get(name);
        }
        // The name is used as the file name under <home>/resources/sequences, so the home path has
        // to be set before the first lookup.
        Sequence counter = new FileSequence(AppConfiguration.getInstance().getHomePath() + File.separator
                + "resources" + File.separator + "sequences" + File.separator + name);

        sequences.put(name, counter);
        return counter;
    }
}
