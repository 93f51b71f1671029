package ru.torteza.module.card;

import java.util.concurrent.Callable;

import ru.torteza.system.util.ThreadUtil;

/**
 * Callable-объект. Получает через CardModuleStore шлюз к кард-модулю и пытается
 * осуществить запуск операции отката. В случае неудачи спит и затем повторяет.
 */
public final class RevertWaiter implements Callable{
    /**
     * Retries every 20000 ms (20 s) until `revertLast` reports success, which it also does when no
     * manager is set.
     */
    public final Object call() throws Exception{
        //Ждем пока удача не улыбнется
        while(!CardModuleStore.getInstance().revertLast()){
            ThreadUtil.sleep(20000);
        }
        return null;
    }
}
