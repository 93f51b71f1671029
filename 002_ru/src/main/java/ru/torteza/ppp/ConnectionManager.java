package ru.torteza.ppp;

/**
 * <p>Управление PPP соединениями</p>
 * 
 * <p>getLastError метод, получения ошибки последней операции, 
 * возможны потенциальные проблемы с многопоточностью.</p>
 */
public interface ConnectionManager {
    
    /**
     * Получить список PPP соединений
     * 
     * @return null ошибка  или список, если список пуст, то будет длина = 0
     */
    public String[] getConnectionsList();
    
    /**
     * Получить список активных PPP соединений
     * 
     * @return null ошибка  или список, если список пуст, то будет длина = 0
     */
    public String[] getActiveConnectionsList();
    
    /**
     * Соединиться с ppp (операция может выполняться долго, 
     * по этому данную операцию лучше делать в потоке заднего плана)
     * соединение будет приведено в активное состояние, если оно не было активировано
     * @param name имя PPP из списка
     * @return результат операции
     */
    public OperationResult connect(String name);
    
    /**
     * Разорвать соединение с ppp (операция может выполняться долго, 
     * по этому данную операцию лучше делать в потоке заднего плана)
     * соединение будет приведено в не активное состояние, если оно было активировано
     * @param name имя PPP из списка
     * @return результат операции
     */
    public OperationResult disconnect(String name);
    
    /**
     * Отключить все соединения
     * 
     * @return результат операции
     */
    public OperationResult disconnectAll();
    
    /**
     * Получить состояние соединения
     * @param name имя PPP из списка
     * @return код состояния <0 - ошибка
     */
    public int getConnectionState(String name);
    
    /**
     * Получить последнюю ошибку
     * @return результат последней операции
     */
    public OperationResult getLastError();
    
}
