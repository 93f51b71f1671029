/*
 * Base for controllers that gives each one a log4j logger named "gui".
 */
package org.syvovio.gui;

import org.apache.log4j.Logger;

/*
 * Класс контроллер
 * 
 */
public abstract class Controller {

    protected Logger log = Logger.getLogger("gui");

}
