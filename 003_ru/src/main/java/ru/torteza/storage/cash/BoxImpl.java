package ru.torteza.storage.cash;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hardware.currency.set.Keeper;

/**
 * Базовая реализация Box
 */
public final class BoxImpl
        implements Box {

    /** Номер кассеты */
    private final short boxId;
    /** Конфигурация кассеты */
    private final BoxInfo boxInfo;
    /** Хранилище кассет */
    private final BoxStorage storage;
    /** Связанная кассета в устройстве */
    private final PhysicalBox physicalBox;
    /** Поставщик номиналов */
    private final DenominationProvider producer;

    /**
     * Конструктор
     *
     * @param boxId      Идентификатор кассеты
     * @param boxInfo    Конфигурация кассеты
     * @param storage    Хранилище данных кассет
     */
    public BoxImpl(short boxId, BoxInfo boxInfo, BoxStorage storage) {
        // No physical box is linked, so getPhysicalBox returns null.
        this(boxId, boxInfo, storage, null);
    }

    /**
     * Конструктор
     *
     * @param boxId      Идентификатор кассеты
     * @param boxInfo    Конфигурация кассеты
     * @param storage    Хранилище данных кассет
     * @param physicalBox Связанная физическая кассета
     */
    public BoxImpl(short boxId, BoxInfo boxInfo,
                   BoxStorage storage, PhysicalBox physicalBox) {
        // Every public constructor passes a newly created provider. So producer is set whenever
        // getDenominations runs.
        this(boxId, boxInfo, storage, physicalBox, new EmptyDenominations());
    }

    /**
     * Конструктор
     *
     * @param boxId      Идентификатор кассеты
     * @param boxInfo    Конфигурация кассеты
     * @param storage    Хранилище данных кассет
     * @param physicalBox Связанная физическая кассета
     * @param producer    Поставщик номиналов
     */
    private BoxImpl(short boxId, BoxInfo boxInfo,
                    BoxStorage storage, PhysicalBox physicalBox, DenominationProvider producer) {
        // physicalBox may be null. boxInfo and storage may not.
        if (boxInfo == null) {
            throw new NullPointerException("BoxInfo is null");
        }
        if (storage == null) {
            throw new NullPointerException("StoreCore is null");
        }
        // The null checks run first, so a null argument is reported before a bad box id.
        Boxes.checkBoxId(boxId);
        this.boxId = boxId;
        this.boxInfo = boxInfo;
        this.storage = storage;
        this.physicalBox = physicalBox;
        this.producer = producer;
    }

    @Override
    public final short getId() {
        return boxId;
    }

    @Override
    public final BoxInfo getBoxInfo() {
        return boxInfo;
    }

    /**
     * Взять содержимое твоей кассеты
     *
     * @return Содержимое твоей кассеты
     */
    @Override
    public final Map<Denomination, Integer> getCounts() {
        // Each call reads storage again; the contents are not cached in this object.
        return storage.getBoxCounts(this);
    }

    /**
     * Взять содержимое твоей кассеты
     *
     * @return Содержимое твоей кассеты
     */
    @Override
    public final DenominationSet getCountsEx() {
        Map<Denomination, Integer> counts = storage.getBoxCounts(this);
        return new DenominationSet(counts);
    }

    /**
     * Взять содержимое твоей кассеты
     *
     * @return Содержимое твоей кассеты
     */
    @Override
    public final Keeper getKeeper() {
        Map<Denomination, Integer> counts = storage.getBoxCounts(this);
        return new Keeper(counts);
    }

    /**
     * Заполнить твою кассету
     *
     * @param den   Номинал
     * @param count Количество
     * @throws WrongOperationException Если по к.-л. причине операция не осуществима над кассетой
     */
    @Override
    public final void add(Denomination den, int count) throws WrongOperationException {
        // Unlike the two refill methods, this does not check the refill feature.
        storage.add(this, den, count);
    }

    /**
     * Добавить банкнот(ы) к содержимому твоей кассеты
     *
     * @param den   Номинал
     * @param count Количество
     * @throws WrongOperationException Если по к.-л. причине операция не осуществима над кассетой
     */
    @Override
    public final void refill(Denomination den, int count) throws WrongOperationException {
        // A single denomination is wrapped in a map so that it goes through the same refill path
        // as the map refill.
        Map<Denomination, Integer> counts = new HashMap<>();
        counts.put(den, count);
        // 2 - признак пополнения кассеты
        if (!boxInfo.isFeatureSupport(2)) {
            // Feature 2 is the FEATURE_REFILL bit (0b10). isFeatureSupport tests it with a bitwise AND.
            throw new WrongOperationException("Operation is not supported");
        }
        storage.refill(this, counts);
    }

    /**
     * Пополнить твою кассету
     *
     * @param counts что пополняем
     * @throws WrongOperationException Если по к.-л. причине операция не осуществима над кассетой
     */
    @Override
    public final void refill(Map<Denomination, Integer> counts) throws WrongOperationException {
        // 2 - признак пополнения кассеты
        if (!boxInfo.isFeatureSupport(2)) {
            // Same refill-feature check as the single refill, done before storage is touched.
            throw new WrongOperationException("Operation is not supported");
        }
        storage.refill(this, counts);
    }

    /**
     * Снять содержимое с твоей кассеты
     *
     * @param counts что снимаем с твоей кассеты
     */
    @Override
    public final void withdraw(Map<Denomination, Integer> counts) {
        storage.removeCounts(boxId, counts);
    }

    @Override
    public final void transferTo(Box toBox) {
        // This box is the source and goes first, the target second. A null toBox throws
        // NullPointerException.
        storage.transfer(boxId, toBox.getId());
    }

    /**
     * Получить дату создания инкассации
     *
     * @return дата инкассации или null, если ни одной еще не было
     */
    @Override
    public final Date getLastEmpty() {
        return storage.getLastEmpty(this);
    }

    /**
     * Инкассировать кассету
     *
     * @return Данные снятия
     * @throws WrongOperationException Если по к.-л. причине операция не осуществима над кассетой
     */
    @Override
    public final Collection empty() throws WrongOperationException {
        // 1 - признак инкассации кассеты
        if (!boxInfo.isFeatureSupport(1)) {
            // Feature 1 is the FEATURE_COLLECT bit (0b1). Without it, storage is not cleared.
            throw new WrongOperationException("Operation is not supported");
        }
        BoxSnapshot s = storage.cleanBox(this);
        return new Collection(s.getBoxId(), s.getCounts(), s.getLastEmpty());
    }

    /**
     * Получить дату создания последней закладки
     *
     * @return Дата создания последней закладки или null, если ни одной еще не было
     */
    @Override
    public final Date getLastRefill() {
        return storage.getLastRefill(this);
    }

    /**
     * Установить состояние кассеты
     *
     * @param counts    Содержимое кассеты
     * @param lastEmpty  Дата последней инкассации
     * @param lastRefill Дата последней закладки
     */
    @Override
    public final void reset(DenominationSet counts, Date lastEmpty, Date lastRefill) {
        // A null counts argument passes null to storage. Otherwise only the map from the set and
        // the two dates are stored.
        storage.setBox(boxId, counts != null
                ? new BoxData(counts.getCounts(), lastEmpty, lastRefill)
                : null);
    }

    @Override
    public final PhysicalBox getPhysicalBox() {
        return physicalBox;
    }

    @Override
    public final boolean isEmpty() {
        // A box is empty when it has no entries or no count above zero. For example, {100:0,
        // 500:0} is empty, and negative counts also count as empty. A null value in the map throws
        // on unboxing.
        Map<Denomination, Integer> content = storage.getBoxCounts(this);
        if (content.isEmpty()) {
            return true;
        }
        for (Integer cnt : content.values()) {
            if (cnt > 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final Set<Denomination> getSupportedDenominations() {
        return producer.getDenominations();
    }

    @Override
    public final String toString() {
        return "BoxImpl{" +
                "boxId=" + boxId +
                ", boxInfo=" + boxInfo +
                '}';
    }

}
