package ru.torteza.module.payback;

import ru.torteza.module.Module;
import ru.torteza.module.input.Environment;

/**
 * Reinitable modules, capable to be reinited to was and continue work
 * with enviroment.
 */
public interface ReinitableModule extends Module {
	
	/**
	 * Reinit module. We can not impact on current enviroment,
	 * in method reinit we must store enviroment to work.
	 * @param environment Configuration environment for module
	 */
	public void reinit(Environment environment);
	
}
