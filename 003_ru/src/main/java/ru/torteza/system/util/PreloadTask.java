/*
 * A task with a localized title. execute() asks the input module factory for the mobile module,
 * initializes the form loader, and requests each common screen by name once. onComplete then
 * returns the context to the main menu and opens the admin provider when the configured start
 * module is "ADMIN".
 */
package ru.torteza.system.util;

import i18n.LocalizedMessages;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.task.Task2;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.module.input.InputModuleFactory;
import ru.torteza.module.input.form.FormLoader;
import ru.torteza.provider.ProviderType;

/**
 * Предварительно загружает модуль ввода, формы и общие экраны.
 */
public final class PreloadTask implements Task2 {

  /**
   * The context whose returnToMainMenu is called in onComplete.
   */
  private final AppContext context;

  public PreloadTask(AppContext context) {
    this.context = context;
  }

  @Override
  public final String getTitle() {
    return LocalizedMessages.get("Reference.preloading.wait");
  }

  @Override
  public final Object execute() {
    // The first exception ends the sequence, so only the items listed after the failing one are
    // skipped. It is discarded, and execute returns null in every case.
    try {
      InputModuleFactory.getModule(ProviderType.Mobile);
      FormLoader.initialize();
      CommonScreenStore.getScreen("barcode");
      CommonScreenStore.getScreen("communal");
      CommonScreenStore.getScreen("communal-counter");
      CommonScreenStore.getScreen("confirm");
      CommonScreenStore.getScreen("confirm-communal");
      CommonScreenStore.getScreen("digital");
      CommonScreenStore.getScreen("digital-diff");
      CommonScreenStore.getScreen("info");
      CommonScreenStore.getScreen("info-context");
      CommonScreenStore.getScreen("letter");
      CommonScreenStore.getScreen("search-provider");
      CommonScreenStore.getScreen("selector");
      CommonScreenStore.getScreen("sum");
      CommonScreenStore.getScreen("table");
    } catch (Exception ignored) {
    }
    return null;
  }

  @Override
  public final void onComplete(Object object) {
    context.returnToMainMenu();
    // Calling equals on the constant means a null start module just skips the admin step instead
    // of throwing.
    if ("ADMIN".equals(SystemProperties.getStartModule())) {
      AppEnvironment.getInstance().open(ProviderType.AdminProvider);
    }
  }
}
