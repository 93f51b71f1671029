/*
 * Drives a scenario-scripted calculator screen for entering a payment sum and reports the user's
 * outcome through a CalculatorListener. start loads the "calculator" screen from the
 * "paycalculator" scenario for the current locale, picks a Rounding mode from the script and shows
 * the screen with an AdvancedActionHandler as its listener. That handler runs scripted actions
 * against TerminalEnvironment, whose showScreen maps the names exit, previous and pay to the
 * listener callbacks. Actions of type edit skip the script and instead recompute the displayed sum
 * with AmountCalculator and the chosen rounding. The fields screenDescription and screen are
 * filled while loading and displaying and are read later by both inner classes, so start must run
 * before any action arrives.
 */
package ru.torteza.module.input.calculate;

import i18n.LocalizedMessages;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.CommissionCalculator;
import ru.torteza.input.model.advanced.HardwareApi;
import ru.torteza.input.model.advanced.MethodType;
import ru.torteza.input.model.advanced.OpenUrlTarget;
import ru.torteza.input.model.advanced.Rounding;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleCallback;
import ru.torteza.input.model.advanced.actions.cardmodule.CardOperation;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.input.model.advanced.actions.request.Connector;
import ru.torteza.input.model.advanced.actions.request.MessageCallback;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.module.input.ScreenActionHandler;
import ru.torteza.module.input.advanced.AmountCalculator;
import ru.torteza.module.input.template.ScenarioLoader;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

public class PaySumCalculator {

	/**
	 * Id of the screen looked up in the loaded scenario; both start and showCalculatorScreen load
	 * this same screen.
	 */
	private static final String screenId = "calculator";
	private AppContext context;
	private Environment environment;
	private ScenarioLoader scenarioProvider;
	private Logger log;
	/**
	 * Receives the pay, exit and previous outcomes; it is set only by start, so callbacks before
	 * start would find it null.
	 */
	private CalculatorListener listener;
	/**
	 * Created in start and reused by showCalculatorScreen, which therefore relies on start having
	 * run first.
	 */
	private AdvancedActionHandler inputHandler;
	/**
	 * The screen last shown by displayScreen; the edit branch of handleAction updates its sums
	 * only when it is a CommonSumScreen.
	 */
	private CommonScreen screen;
	/**
	 * Package-private and null until the script has been read; it is passed unchanged to
	 * AmountCalculator on every edit action.
	 */
	Rounding rounding;
	private TerminalEnvironment terminal;
        /**
         * Overwritten on every loadScreen; handleAction resolves action types against its action
         * map and TerminalEnvironment.showScreen redisplays its description.
         */
        private AdvancedScreenDescription screenDescription;


	public PaySumCalculator(AppContext context, Environment env) {
		this.context = context;
		this.environment = env;
		this.log = Logger.getLogger("pay");

		scenarioProvider = new ScenarioLoader("paycalculator");
		// Passed into every ActionContext, so scripted actions route their screen requests back
		// into this calculator.
		terminal = new TerminalEnvironment();
	}

	public final void start(CalculatorListener calculatorListener) {
		listener = calculatorListener;
		// A fresh handler is made on each start and initialised with the environment before any
		// screen can call it.
		inputHandler = new AdvancedActionHandler(this.context);
		inputHandler.init(this.environment);
                ScreenDescription screenDesc;
		try {
			screenDesc = loadScreen(screenId);
                        // Method of rounding
                        String roundingMethod = screenDesc.getSequence().getFields().get(1).getMessage();    
                        // Exact, case-sensitive match: a message such as "nominal", or a null one,
                        // falls through to Rounding.NONE.
                        if ("NOMINAL".equals(roundingMethod))
                        {
                            rounding = Rounding.NOMINAL;
                        } else if ("INTEGER".equals(roundingMethod))
                        {
                            rounding = Rounding.INTEGER;
                        } else
                        {
                            rounding = Rounding.NONE;
                        }
                        log.info("Rounding method set to: " + rounding);
			// Passing true as canBack lets ScreenHelper.processBack keep the back option on the
			// calculator screen.
			displayScreen(screenDesc, inputHandler, true);
		} catch (Exception ex) {
			log.error(ex, ex);
			// The error is logged and reported through ProblemNotifier with the exception message;
			// the calculator stays hidden and no listener callback fires.
			ProblemNotifier.notifyProblemOnce("PaySumCalculator " + ex.getMessage());
		}
	}

	private void showCalculatorScreen() {
		try {
			// Same load, parse and display sequence as start, but it reuses the existing
			// inputHandler and listener instead of creating them.
			ScreenDescription screenDesc = loadScreen(screenId);
                        // Method of rounding
                        String roundingMethod = screenDesc.getSequence().getFields().get(1).getMessage();    
                        if ("NOMINAL".equals(roundingMethod))
                        {
                            rounding = Rounding.NOMINAL;
                        } else if ("INTEGER".equals(roundingMethod))
                        {
                            rounding = Rounding.INTEGER;
                        } else
                        {
                            rounding = Rounding.NONE;
                        }
                        log.info("Rounding method set to: " + rounding);
			displayScreen(screenDesc, inputHandler, true);
		} catch (Exception ex) {
			log.error(ex, ex);
			ProblemNotifier.notifyProblemOnce("PaySumCalculator " + ex.getMessage());
		}
	}

	/**
	 * Загрузка описания из сценария
	 *
	 * @param screenId идентификатор экрана
	 * @return форма экрана
	 * @throws Exception ошибка получения экрана
	 */
	private ScreenDescription loadScreen(String screenId) throws Exception {
		// Each call reloads the scenario for the environment's current locale rather than reusing
		// an earlier one.
		Scenario scenario = scenarioProvider.loadScenario(environment.getLocale());
		screenDescription = scenario.getScreenById(screenId);
		ScreenDescription desc = screenDescription.getDescription();
		// Buttons are derived from the screen's actions before the description is returned, so
		// each action type gets a titled button.
		this.applyButtons(desc, screenDescription.getActionMap());
		return desc;
	}

	/**
	 * Отображение экрана.
	 *
	 * @param description описание экрана
	 * @param canBack разрешен ли возврат с экрана?
	 * @throws InitException ошибка при инициализации экрана
	 */
	private void displayScreen(ScreenDescription description, ScreenListener listener, boolean canBack) throws InitException {
		log.info(">>>>>>" + description.getType()+","+ description.getTitle());
		
		// Type and decor select the screen from the store; a null result means none matches, which
		// is turned into an InitException below.
		screen = CommonScreenStore.getScreen(description.getType(), description.getDecor());
		log.info(">>>>>>" + screen);
		if (screen == null) {
			throw new InitException("Can't get screen type: " + description.getType());
		}
		screen.setListener(listener);
		// The screen init gets a new empty map on each display, so no data carries over from an
		// earlier display.
		screen.init(ScreenHelper.processBack(description, true, canBack),
			InputScreenHelper.createScreenInit(environment, new HashMap<String, Object>()));
		context.showScreen(new KeyboardFocusContentScreen(screen));
	}

	/**
	 * Установка описания кнопок.
	 *
	 * @param description описание формы
	 * @param map карта действий
	 * @return описание формы с описанием кнопок
	 */
	private static ScreenDescription applyButtons(ScreenDescription description, ActionMap map) {
		// Keys are action types, so when two actions share a type only the later one's title
		// survives.
		Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
		for (Action action : map.getActions()) {
			buttons.put(action.getType(), new ButtonInit(action.getTitle()));
		}

		// Replaces whatever button set the description had before.
		description.setButtons(buttons);
		return description;
	}

        /**
         * Scenario-side environment that turns scripted screen changes into CalculatorListener
         * callbacks.
         */
        private class TerminalEnvironment implements ru.torteza.input.model.advanced.Environment
        {
            static final long serialVersionUID = 2440777066888511555L;
            
            public TerminalEnvironment() {
            }


            @Override
            public void showScreen(String screen, Map<String, Object> data) {
		log.info("Needs to show screen: "+screen);
		// Names are matched exactly; both spellings of previous listed below trigger onPrevious.
		if ("exit".equals(screen)) {
                    listener.onExit();
                    return;
                }
                if ("previous".equals(screen) || "previos".equals(screen)) {
                    listener.onPrevious();
                    return;
                }
                if ("pay".equals(screen)) 
                {
                    listener.onPay();
                    return;
                }
                
                 // Any other name redisplays the last loaded screen description, not a screen
                 // chosen by the name.
                 try {
                   ScreenDescription description = screenDescription.getDescription();    
                   displayScreen(description, inputHandler, true);
                } catch (InitException ex) {
                    // Display failures are only logged at info level through showError; no
                    // listener callback fires.
                    showError(ex);
                }
            }

            @Override
            public void showError(Exception thrwbl) {
		log.info("Произошла ошибка при обработке скрипта", thrwbl);
            }

            @Override
            public void handleError(Exception thrwbl) {
		log.error(thrwbl, thrwbl);
            }

            @Override
            public void showDialog(DialogAction da) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void execute(AsyncTask at) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void openUrl(String string, OpenUrlTarget out, MethodType mt, String string1, Map<String, String> map) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void getCardTrack(int i, MessageCallback mc) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void executeCardModuleTask(CardOperation co, boolean bln, CardModuleCallback cmc) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void openService(short s, Map<String, Object> map) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public CommissionCalculator getCommissionCalculator() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public Connector getConnector() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public HardwareApi getHardwareApi() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public InputElement getValue(String name) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public String getOffer(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public Map<String, String> getPointParams() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public Short getOperator(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            @Override
            public void play(String string) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        }

	final class AdvancedActionHandler extends ScreenActionHandler 
        {

		public AdvancedActionHandler(AppContext context) {
			super(context);
		}

		@Override
		public final void handleAction(String actionType, Map<String, Object> params, Runnable goBack) {

			// goBack is handed to PaymentHelper.runIfPresent before the action runs, and the same
			// Runnable is also passed into the ActionContext below.
			PaymentHelper.runIfPresent(goBack);
			// Any type other than edit, compared ignoring case, runs the scripted action sequence
			// for that type.
			if (!"edit".equalsIgnoreCase(actionType)) { //Стандартная обработка action-а
				try {
					Action action = screenDescription.getActionMap().getActionByType(actionType);
					if (action == null) {
						// Fallback for types that differ only in case; if it is still null,
						// action.getSequence() throws and the catch below shows the error dialog.
						action = screenDescription.getActionMap().getActionByType(actionType.toLowerCase(environment.getLocale()));
					}
					log.info("act = " + action);
					// terminal receives the sequence's screen requests, so a script step showing
					// "pay" ends in listener.onPay().
					ActionContext ac = new ActionContext(terminal, goBack, action.getSequence(), params, (short) 0);
                                        ac.execute();
				} catch (Exception ex) {
					log.error(ex, ex);
					// Besides logging, the failure is queued to the client interface as a
					// SoftwareFault event carrying the exception message.
					Event event = new Event(EventType.SoftwareFault, "Advanced: " + ex.getMessage());
					context.getClientInterface().enqueueEvent(event);
					// The dialog shows the localized "Provider.advanced.process.error" message and
					// offers only the Ok case.
					DialogScreen dialog = ComponentFactory.getInstance().createDialog(
						DialogType.Error,
						LocalizedMessages.get("Provider.advanced.process.error", environment.getLocale()),
						10,
						DC.cases(1),
						UserCase.Ok);
					// Once the error dialog closes, the calculator is left through onExit whatever
					// case the user chose.
					dialog.addListener(new DialogListener() {

						@Override
						public final void dialogClosed(UserCase userCase) {
							listener.onExit();
						}
					});
					context.showDialog(dialog);
				}
			} else
                        {
                            // Пересчёт суммы с учётом округления
                            if (params != null)
                            {
                                // For example, an original value of "150" is parsed to 150.0 and
                                // passed with the rounding mode; the returned amount becomes the
                                // screen's first sum.
                                AmountCalculator calculator = new AmountCalculator(environment);
                                // The instanceof check is also false for a missing key, so an edit
                                // without "input_sum" changes nothing.
                                if (params.get("input_sum") instanceof InputElement)
                                {
                                    InputElement element = (InputElement)params.get("input_sum");
                                    Double calculated;
                                    try {
                                        calculated = calculator.calculate(Double.parseDouble(element.getOriginalValue()),rounding);
                                    } catch (NumberFormatException ex) {
                                        log.warn("Can't parse sum: " + element.getOriginalValue(), ex);
                                        // An unparsable sum leaves the screen showing its previous
                                        // values.
                                        return;
                                    }
                                    if (screen instanceof CommonSumScreen)
                                    {
                                        CommonSumScreen sumScreen = (CommonSumScreen)screen;
                                        Sum zero = new Sum(0);
                                        // Only the first slot carries the calculated amount; the
                                        // other sum slots get zero and a new empty SumResult.
                                        sumScreen.updateSums(new Sum(calculated),zero,zero,zero,zero,
                                                new SumResult(), zero, true, true, true);
                                    }
                                }
                            }
                        }
		}
	}
}
