package ru.torteza.hardware.device.print.kkm.leokas.reports;

/**
 * The code is the second header byte of a report record. ReportReader reads only CnfZfpn, CnfTax,
 * Smen, ZRep, Recipient, ArtCode, Ptks, Prod and EndChk; all other types are parsed and ignored.
 */
public enum RecordType {
    /**
     * 0xFF matches an all-FF header and Service's 0x00 an all-zero header, so padding headers
     * resolve to a type before they are skipped.
     */
    Empty(0xFF),

    Service(0x00),

    ArtDep(0x01),           //Отдел (каталог)
    ArtGrp(0x02),           //Группа (файл)
    ArtCode(0x03),          //Код (подфайл)
    ArtAddName(0x04),       //Дополнительное название
    ArtData(0x05),          //Тарифная информация (цена и налоги)

    Prod(0x06),             //Продажа/возврат/корректировка

    Opl(0x07),              //Оплата

    QRCode(0x08),
    BARCode(0x09),          //Бар код

    InOut(0x0A),            //Внесение/выплата из кассы

    Void(0x0B),
    TextCommChk(0x0C),      //Текстовый комментарий
    TextCommChkEx(0x0D),
    BinComm(0x0E),          //Бинарный комментарий

    Prom(0x0F),             //Начальная часть записи, следующей за Prod

    Nac(0x10),              //Результат начисления или списания
    EndChk(0x11),           //Конец документа

    Mac(0x12),              //Блок цифровой подписи

    Smen(0x13),             //Смена (начало/конец открытия смены)

    CnfZfpn(0x20),           //Серия и номер кассы
    CnfTax(0x21),           //Налоги
    CnfPay(0x22),           //Типы оплат
    CnfFuelName(0x23),      //Вид топлива
    CnfHeader(0x24),        // Шапка отчета
    CnfOper(0x25),          // Номер оператора
    CnfSbr(0x26),           // Настройки сбереженных итогов
    CnfFtr(0x27),           // Настройки подвала
    CnfAdv(0x28),           // Рекламное сообщение

    DpsMsgCnf(0x30),        // Настройка сообщений
    DpsMsgCfg(0x31),        // Документ с сообщением
    DpsMsgTxt(0x32),        // Текст документа с сообщением
    DpsPersonal(0x33),      // Даннные авторизованного лица

    CnfFuelChnl(0x35),      // Каналы колонок
    CnfFuelTank(0x36),      // Резервуары
    CnfFuelStation(0x37),   // АЗС

    FuelPostPayStart(0x40), // Начало заправки с последующей оплатой
    FuelPostPayEnd(0x41),   // Окончание заправки с последующей оплатой
    FuelPrePayStart(0x42),  // Предоплата
    FuelPrePayRet(0x43),    // Возврат предоплаты
    FuelTankSetVolume(0x44),// Заправка резервуара
    FuelTankAddVolume(0x45),// Сливы
    FuelPostPayTech(0x46),  // Технологическая заправка с последующей оплатой
    FuelTechStart(0x47),    // Начало технологической заправки

    StatTaxSum(0x50),       // Общи итоги по налогам
    StatTypeOplSum(0x51),   // Общие итоги по типам оплат
    StatTypeOplIO(0x52),    // Общие итоги по типам оплат (в т.ч. внесения/выплаты)
    StatChkCount(0x53),     // Общее количество чеков самообслуживания
    StatFuel(0x54),         // Итоги по видам топлива
    StatFuelTypeOpl(0x55),  // Итоги по типам оплат по топливу
    StatFuelBalance(0x56),  // Контроль по топливу

    ZRep(0x59),             // Снятие отчета
    TermInf1(0x60),         // Первая часть данных ККМ
    TermInf2(0x61),         // Вторая часть данных ККМ
    TermInf3(0x62),         // Третья часть данных ККМ
    
    CnfTaxSbrConst(0x71),   // Сведения о налогах.Часть-2

    StatQuant(0x72),        // Количество проданного/возвратного по артикулам
    
    AddInfo(0x73),  //Дополнительная информация по артикулам или операции
    AddName(0x74),  //Дополнительное название ASCII
    CnfPtks(0x75),  //ПТКС
    Ptks(0x76),     // Записи с данными продаж из ПТКС
    Recipient(0x77),    // Записи с данными квитанции из ПТКС
    RecpData(0x78), //ПТКС дополнительные данные
    RecpAdd(0x79),  //ПТКС дополнительные данные

    StatPtks(0x7A);         // Статистика ПТКС

    private final int code;

    private RecordType(int code){
        this.code = code;
    }

    /**
     * This is a linear scan over values(). Codes must stay unique because the first match wins. An
     * unknown code throws, which aborts parsing of the whole file.
     */
    public static RecordType toRecordType(int code){
        for(RecordType with: RecordType.values()){
            if ( code == with.getCode()){
                return with;
            }
        }
        throw new IllegalArgumentException(String.format("invalid report type with code %02x", code));
    }

    public int getCode() {
        return code;
    }
}
