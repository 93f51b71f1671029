package coffee.machine.api;

import coffee.machine.model.Drink;
import coffee.machine.model.StatusCM;
import coffee.machine.model.StatusChangeMode;
import coffee.machine.model.Topping;
import coffee.machine.model.VersionData;
import coffee.machine.model.answer.Answer;
import coffee.machine.model.answer.ChangeModeAnswer;
import coffee.machine.model.answer.FullnessContainerAnswer;
import coffee.machine.model.answer.GetRecipeAnswer;
import coffee.machine.model.answer.IsReadyForPrepareAnswer;
import coffee.machine.model.answer.NeedCupAskAnswer;
import coffee.machine.model.answer.PrepareDrinkAnswer;
import coffee.machine.model.answer.StatusCMAnswer;
import coffee.machine.model.answer.ToppingAnswer;
import coffee.machine.model.answer.VersionDataAnswer;
import coffee.machine.model.code.CMB;
import coffee.machine.model.code.CME;
import coffee.machine.model.code.CMM;
import coffee.machine.model.code.CMS;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Обмен с Кофемашиной, посылка и получение сообщений через класс CoffeeMachineAPI
 * 
 */
public class CoffeeMachine {

    /**
     * Null until setDefaultInstance is called, so getDefaultInstance returns null before that. One
     * shared reference for every caller.
     */
    private static CoffeeMachine instance; // Здесь хранится ссылка на текущую кофемашину
    private final CoffeeMachineAPI api;
    /**
     * Container indices 0 to countContainer-1 are polled in getFullnessContainers and
     * updateFullnessAll.
     */
    private final int countContainer; // Количество контейнеров
    private final Logger log = Logger.getLogger("coffee-machine");

    /**
     * Конструктор
     */
    public CoffeeMachine() {
            api = new CoffeeMachineAPI("192.168.0.76", 2080);
            countContainer = 12;
    }

    /**
     * Получение текущей кофе-машины
     * @return
     */
    public static CoffeeMachine getDefaultInstance() {
      return instance;
    }

    /**
     * Установить кофе-машину, с которой будет производиться работа
     * @param instance
     */
    public static void setDefaultInstance(CoffeeMachine instance) {
      CoffeeMachine.instance = instance;
    }

    /**
     * Проверка соединения с кофемашиной
     * @return
     */
    public synchronized boolean isConnected() {
            // Every public request below first reconnects if this returns false. The methods are
            // synchronized, so requests on the single connection never interleave.
            return api.isConnected();
    }

    /**
     * Выполнить соединение
     * @throws IOException
     */
    public synchronized void connect() throws IOException {
      api.connect();
    }

    /**
     * Получить рецепт напитка
     * @param drink номер напитка
     * @return
     * @throws Exception 
     */
    public synchronized Drink getRecipe(int drink) throws Exception {
            if (!isConnected()) {
                    connect();
            }
            // The cast assumes the answer type matches the request; any other type throws
            // ClassCastException.
            GetRecipeAnswer answer = (GetRecipeAnswer) api.getRecipeDrink(drink);
            Drink d = new Drink(answer);
            log.info("Received recipe for " + d.getNameDrink());
            log.info("Count ingredient " + d.getNameDrink());
            return d;
    }

    /**
     * Получить текущий статус
     * @return полученное состояние
     * @throws Exception 
     */
    public synchronized StatusCM getStatusCM() throws Exception {
            if (!isConnected()) {
                    connect();
            }
            StatusCM status = new StatusCM((StatusCMAnswer) api.getStatus());
            log.info("Current status\n" + status);
            return status;

    }

    /**
     * Получить версию (номер) прошивки
     * @return текущая версия прошивки
     * @throws Exception 
     */
    public synchronized VersionData getVersionData() throws Exception {
            if (!isConnected()) {
                    connect();
            }
            VersionData versionData = new VersionData((VersionDataAnswer) api.getVersionData());
            log.info("Version data: " + versionData);
            return versionData;
    }


    /**
     * Установить режим работы кофемашины 
     * @param mode выбор режима
     * @return
     * @throws Exception 
     */
    public synchronized StatusChangeMode setMode(int mode) throws Exception {
            if (!isConnected()) {
                    connect();
            }
            return new StatusChangeMode((ChangeModeAnswer) api.changeMode(mode));
    }

    /**
     * Получить заполненность каждого контейнера
     * @return
     * @throws Exception 
     */
    public synchronized Map<Integer, Double> getFullnessContainers() throws Exception {
            if (!isConnected()) {
                    connect();
            }
            // The map is keyed by the container number the machine reports, not by the loop index,
            // so it comes back sorted. A repeated reported number overwrites the earlier entry.
            TreeMap<Integer, Double> answer = new TreeMap<>();
            for (int i = 0; i < countContainer; i++) {
                    FullnessContainerAnswer res = (FullnessContainerAnswer) api.getFullnessContainer(i);
                    answer.put(res.getContainer(), res.getFullness());
            }
            log.info("Current fullness of conteiner: " + answer);
            return answer;
    }

    /**
     * Пополнить все контейнеры
     * @param fullness объем пополнения
     * @throws Exception 
     */
    public synchronized void updateFullnessAll(double fullness) throws Exception {
            if (!isConnected()) {
                    connect();
            }
            // Each container gets its own request. A failure part way leaves the earlier
            // containers already updated.
            for (int i = 0; i < countContainer; i++) {
                    Answer ans = api.updateFullness(i, fullness);
                    log.info("Update fullness of conteiner: " + ans);
            }
    }

    /**
     * Пополнение контейнера
     * @param container номер контейнера
     * @param fullness объем пополнения
     * @throws Exception 
     */
    public synchronized void updateFullness(int container, double fullness) throws Exception {
        if (!isConnected()) {
            connect();
        }
        Answer ans = api.updateFullness(container, fullness);
        log.info("Update fullness of conteiner: " + ans);
    }

    /**
     * Проверка возможности приготовления напитка
     * @param drink напиток
     * @return true/false если возможно приготовить напиток или не возможно приготовить
     * @throws Exception 
     */
    public synchronized boolean isAvailable(Drink drink) throws Exception {
      if (!isConnected()) {
              connect();
      }
      // Sugar must be 0 to 6 inclusive and is checked before anything is sent.
      if (drink.getSugar() < 0 || drink.getSugar() > 6) {
              throw new Exception("invalid amount sugar");
      }
      IsReadyForPrepareAnswer answer = (IsReadyForPrepareAnswer) api.isReadyForPrepare(drink.getNumber(), drink.getSugar());
      boolean res;
      // Only block code 0 counts as available. Any other code is only logged.
      if (answer.getBlockCode() == 0) {
              res = true;
      } else {
              res = false;
      }
      log.info(drink.getNameDrink() + " is available: " + CMB.getString(answer.getBlockCode()));
      return res;
    }

    /**
     * Проверка возможно ли приготовление напитка с заданным числом сахара
     * @param drink номер напитка
     * @param sugar число сахара в напитке
     * @return true/false доступен напиток для приготовления или нет
     * @throws Exception 
     */
    public synchronized boolean isAvailable(int drink, int sugar) throws Exception {
            if (!isConnected()) {
                    connect();
            }
            if (sugar < 0 || sugar > 6) {
                    throw new Exception("invalid amount sugar");
            }
            IsReadyForPrepareAnswer answer = (IsReadyForPrepareAnswer) api.isReadyForPrepare(drink, sugar);
            boolean res;
            if (answer.getBlockCode() == 0) {
                    res = true;
            } else {
                    res = false;
            }
            log.info(drink + " drink (" + sugar + " sugar) is available: " + CMB.getString(answer.getBlockCode()));
            return res;
    }

    /**
     * Проверка возможно ли приготовление напитка с сахаром (6)
     * @param drink
     * @return
     * @throws Exception 
     */
    public synchronized boolean isAvailable(int drink) throws Exception {
        if (!isConnected()) {
            connect();
        }
        // Always queried with sugar 6, so no range check is needed here.
        IsReadyForPrepareAnswer answer = (IsReadyForPrepareAnswer) api.isReadyForPrepare(drink, 6);
        boolean res;
        if (answer.getBlockCode() == 0) {
                res = true;
        } else {
                res = false;
        }
        log.info(drink + " drink is available: " + CMB.getString(answer.getBlockCode()));
        return res;
    }

    /**
     * Получить напиток с рецептом и признаком доступности
     * @param number номер напитка
     * @return заполненная структура данных напитка
     * @throws Exception 
     */
    public synchronized Drink getDrink(int number) throws Exception {
      if (!isConnected()) {
              connect();
      }
      GetRecipeAnswer answer = (GetRecipeAnswer) api.getRecipeDrink(number);
      Drink drink = new Drink(answer);
      // Availability here is checked with sugar 0, unlike isAvailable(int), which uses 6.
      IsReadyForPrepareAnswer result = (IsReadyForPrepareAnswer) api.isReadyForPrepare(number, 0);
      if (result.getBlockCode() == 0) {
              drink.setAvailable(true);
      } else {
              drink.setAvailable(false);
      }
      log.info("Recived drink: " + drink);
      return drink;
    }

    /**
     * Начало приготовления напитка
     * @param drinkNumber номер напитка
     * @param amountSugar количество сахара в напитке
     * @param toppingNo номер добавки
     * @return
     * @throws Exception 
     */
    public synchronized PrepareDrinkAnswer prepareDrink(int drinkNumber, int amountSugar, int toppingNo) throws Exception {
      if (!isConnected()) {
              connect();
      }
      // The last argument is always 1 here. The Drink overload passes 1 or 0 from isNeedCup().
      PrepareDrinkAnswer answer = (PrepareDrinkAnswer) api.makeDrink(drinkNumber, amountSugar, toppingNo, 1);
      log.info("Result of prepare:  " + CMB.getString(answer.getBlockCode()));
      // A returned answer always has block code 0. Any other code becomes an Exception carrying
      // the CMB text.
      if (answer.getBlockCode() != 0) {
              throw new Exception(CMB.getString(answer.getBlockCode()));
      } else {
              return answer;
      }
    }

    /**
     * Подготовка напитка 
     * @param drink
     * @return
     * @throws Exception 
     */
    public synchronized PrepareDrinkAnswer prepareDrink(Drink drink) throws Exception {
        if (!isConnected()) {
                connect();
        }
        int needCup = drink.isNeedCup() ? 1 : 0;
        // getAddTopping() must not be null. A drink without a topping throws before anything is
        // sent.
        PrepareDrinkAnswer answer = (PrepareDrinkAnswer) api.makeDrink(drink.getNumber(), drink.getSugar(), drink.getAddTopping().getId(), needCup);
        log.info("Result of prepare:  " + CMB.getString(answer.getBlockCode()));
        if (answer.getBlockCode() != 0) {
                throw new Exception(CMB.getString(answer.getBlockCode()));
        } else {
                return answer;
        }
    }

    /**
     * Запрашивает, нужно ли спрашивать о стакане
     */
    public synchronized boolean isNeedCupAsks() throws Exception {
        if (!isConnected()) {
                connect();
        }
        NeedCupAskAnswer answer = (NeedCupAskAnswer) api.isNeedCupAsks();
        return answer.needCupAsks();
    }
    
    /**
     * Запрос состояния
     * @return 
     */
    public synchronized StatusCM getStatus() throws Exception {
        if (!isConnected()) {
                connect();
        }
        // Polls once a second until status is 1000 or 1001 or mode is 0. Mode 4 with status 0 also
        // returns at once.
        int limit = 0;
        StatusCMAnswer answer = (StatusCMAnswer) api.getStatus();
        while (answer.getStatus() != 1000
                        && answer.getStatus() != 1001 && answer.getMode() != 0) {
                if (answer.getMode() == 4 && answer.getStatus() == 0) {
                        return new StatusCM(answer);
                }
                limit++;
                log.info("Current status\n mode: " + CMM.getString(answer.getMode()) + "\n status: " + CMS.getString(answer.getStatus()) + "(" + answer.getStatus() + ")" + "\n error status: " + CME.getString(answer.getStatusError()));
                // limit is raised before this check, so the sentinel comes after 181 non-final
                // answers and 180 sleeps, about three minutes.
                if (limit > 180) {
                        // Sentinel status -1 with zero fields means the wait ran out, not that the
                        // machine reported it.
                        return new StatusCM(-1, 0, 0, 0.0, 0, 0);
                }
                try {
                        //noinspection BusyWait
                        Thread.sleep(1000);
                        log.info("Thread sleeps");
                } catch (InterruptedException ex) {
                        log.info(ex, ex);
                        // Restores the interrupt flag. From then on every later sleep throws at
                        // once, so the remaining polls run without the one-second pause.
                        Thread.currentThread().interrupt();
                }
                answer = (StatusCMAnswer ) api.getStatus();
        }
        return new StatusCM(answer);
    }

    /**
     * Возвращает список доступных напитков в кофе-машине
     * @return
     * @throws Exception 
     */
    public synchronized HashMap<String, Drink> getDrinks() throws Exception {
        if (!isConnected()) {
            connect();
        }
        // LinkedHashMap keeps the drinks in scan order, even though the declared return type is
        // HashMap.
        HashMap<String, Drink> drinks = new LinkedHashMap<>();
        GetRecipeAnswer answer = (GetRecipeAnswer) api.getRecipeDrink(1);
        // Recipes are read from number 1 upward, each next request using the last reported number
        // plus one. The loop ends only when block code 100 arrives.
        while (answer.getBlockCode() != 100) {
                drinks.put(Integer.toString(answer.getDrink()), new Drink(answer));
                answer = (GetRecipeAnswer) api.getRecipeDrink(answer.getDrink() + 1);
        }
        // Checks each drink number found by the scan above, so gaps in the numbering are allowed.
        for (String key : drinks.keySet()) {
                int i = Integer.parseInt(key);
                IsReadyForPrepareAnswer result = (IsReadyForPrepareAnswer) api.isReadyForPrepare(i, 6);
                int[] arrayAnswer = result.getArrayAnswer();
                int sumCode = 0;
                boolean onlyDispenserMixTrue = false;
                // Requires at least 12 entries in the answer array. Only indices 3 to 11 are
                // summed.
                for (int j = 3; j < 12; j++) {
                        sumCode += arrayAnswer[j];
                }
                // Exactly one flag set among indices 3 to 11, with mixer dispenser status 1, is
                // read as the mixer being the only missing part.
                if (sumCode == 1 && result.getStatusDispenserMix() == 1) {
                        onlyDispenserMixTrue = true;
                        log.info("No mixer, but will prepare a drink");
                }
                Drink drink = drinks.get(Integer.toString(i));
                if (drink != null) {
                        if (result.getBlockCode() == 0
                                        || result.getBlockCode() == 103
                                        // код 104 допустим, только если не хватает лишь миксера
                                        || (result.getBlockCode() == 104 && onlyDispenserMixTrue)) {
                                drink.setAvailable(true);

                        } else {
                                drink.setAvailable(false);
                        }
                        log.info(drink.getNameDrink() + " is available for prepare: " + drink.isAvailable());
                        // Puts back the same object. Re-putting a key does not change
                        // LinkedHashMap order.
                        drinks.put(Integer.toString(i), drink);
                }
        }
        return drinks;
    }

    /**
     * Возвращает счётчик напитков из статуса кофе-машины
     * @return
     * @throws Exception 
     */
    public synchronized Integer getCountDrinks() throws Exception {
            if (!isConnected()) {
                    connect();
            }
            // A single status request, without the polling done in getStatus.
            return ((StatusCMAnswer) api.getStatus()).getCountDrink();
    }

    /**
     * Возвращает структуру добавки или null, если добавки нет
     * @param toppingNo номер добавки
     * @return
     * @throws Exception 
     */
    public synchronized Topping getTopping(int toppingNo) throws Exception {
            if (!isConnected()) {
                    connect();
            }
            ToppingAnswer ta = (ToppingAnswer) api.getTopping(toppingNo);
            // An id of 0 or below is treated as no topping and gives null.
            if (ta.getId() > 0) {
                    return new Topping(ta);
            }
            return null;
    }

}
