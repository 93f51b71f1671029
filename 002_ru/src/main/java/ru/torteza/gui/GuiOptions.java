package ru.torteza.gui;

/**
 * Process-wide static settings. A setter replaces the value for every later reader.
 */
public class GuiOptions {

  public static final String defaultSkinFactory = "ru.torteza.skin.bluesphere2.factory.BsComponentFactory";
  public static final String defaultSkinFactory2 = "ru.torteza.skin.bluesphere2.factory.BsComponentFactory2";

  public static final int multiClickThreshhold = 1000;

  /**
   * Quality is the starting value, as the enum documents.
   */
  private static Rendering rendering = Rendering.Quality;

  /**
   * getSkinFactory returns null until setSkinFactory is called. This class never substitutes
   * defaultSkinFactory, and the same holds for skinFactory2.
   */
  private static String skinFactory = null;
  private static String skinFactory2 = null;

  /**
   * @return Текущаа Rendering опция
   */
  public static Rendering getRendering(){
    return rendering;
  }

  /**
   * Установить Rendering опцию
   * @param rendering Значение Rendering опции
   */
  public static void setRendering(Rendering rendering){
    GuiOptions.rendering = rendering;
  }

  /**
   * Вернуть установленную фабрику скинов
   */
  public static String getSkinFactory() {
    return skinFactory;
  }

  /**
   * Установить фабрику скинов
   * @param factoryName имя класса фабрики
   */
  public static void setSkinFactory(String factoryName) {
    skinFactory = factoryName;
  }

  /**
   * Вернуть установленную 2 фабрику скинов
   * (для  полноэкранной трансляции, баннера и даде)
   */
  public static String getSkinFactory2() {
    return skinFactory2;
  }

  /**
   * Установить 2 фабрику скинов
   * (для  полноэкранной трансляции, баннера и даде)
   * @param factoryName имя класса фабрики
   */
  public static void setSkinFactory2(String factoryName) {
    skinFactory2 = factoryName;
  }

}
