/*
 * Keeps one shared map from a layout element name to its class, created lazily by getInstance and
 * filled by the constructor and addClass.
 */
package org.syvovio.gui.util;

import java.util.HashMap;
import java.util.Map;

import org.syvovio.gui.widgets.IconLabelButton;

/***
 * Хранилище для найденых нестандартных элементов layout
 * 
 */
public class CustomClassStorage {
   private static CustomClassStorage instance;

   public Map<String, Class> classMap = new HashMap<String, Class>();

   private CustomClassStorage() {
      classMap.put("IconLabelButton", IconLabelButton.class);
   };

   /**
    * Получение ссылки на хранилище элементов.
    * 
    * @return - ссылка на созданное хранилище.
    */
   public static synchronized CustomClassStorage getInstance() {
      // The method is synchronized, so concurrent first calls create only one instance, whose
      // constructor registers IconLabelButton.
      if (instance == null) {
         instance = new CustomClassStorage();
      }
      return instance;
   }

   public void addClass(String className, Class nClass) {
      if (classMap == null) {
         classMap = new HashMap<String, Class>();
      }
      // A name already in the map has its class replaced.
      classMap.put(className, nClass);
   }
}
