package org.syvovio.gui.util;

import java.awt.Image;
import java.util.Map;

import ru.torteza.gui.utils.ImageStore;

public class XmlguiImageStore extends ImageStore {

   private static XmlguiImageStore instance;


   private XmlguiImageStore(String imageFolder) {
      super(imageFolder);
   }

   /**
    * Создание хранилища изображений по ссылке.
    * 
    * @param imageFolder
    *           - ссылка на папку с изображениями.
    */
   public static synchronized void createInstance(String imageFolder) {
      // Each call replaces the previous store for all later getInstance callers.
      instance = new XmlguiImageStore(imageFolder);
   }

   /**
    * Получение ссылки на хранилище изображений.
    * 
    * @return - ссылка на созданное хранилище изображений.
    */
   public static synchronized XmlguiImageStore getInstance() {
      // Returns null until createInstance has been called.
      return instance;
   }

   /**
    * Получение пути к оформлению меню.
    * 
    * @return - путь к оформлению меню.
    */

   public String getMenuDesignPath() {
      return menuDesignPath;
   }

   @Override
   protected Map<String, Image> createBackGround() {
      // This store supplies no background image map.
      return null;
   }
}
