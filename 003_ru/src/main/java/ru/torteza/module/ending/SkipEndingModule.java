/*
 * Ending step with no dialog. It logs and passes the environment to the reinit module at once, so
 * the flow goes on without waiting for the customer.
 */
package ru.torteza.module.ending;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.module.input.Environment;

/**
 * Модуль пропуска блока завершения.
 *
 */
public final class SkipEndingModule extends EndingModuleBase
{
  private Logger logger = Logger.getLogger("pay");

  public SkipEndingModule(AppContext anContext)
  {
    super(anContext);
  };

  public final  void onEnding(Environment anEnv)
  {
    logger.info("Skip ending module");
    anEnv.getReinitModule().reinit(anEnv);
  }

}
