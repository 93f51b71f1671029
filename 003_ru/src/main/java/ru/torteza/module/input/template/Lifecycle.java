/*
 * Lifecycle callbacks for a component: setup from a parameter map, show and hide, pause and
 * resume, dispose.
 */
package ru.torteza.module.input.template;

import java.util.Map;

public interface Lifecycle
{
    void setup(
            Map<String, Object> params);
    
    void show(); 
    
    void hide();
 
    void pause();
 
    void resume();
    
    void dispose();
}
