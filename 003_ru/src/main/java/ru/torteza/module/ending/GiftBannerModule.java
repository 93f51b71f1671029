/*
 * Shows a gift banner after a payment when one is configured. onEnding looks up an advertisement
 * for the current skin, the CLOSE-PRESENT slot and the pack's service, and loads an image only for
 * image content. Both outcomes are posted to the AWT event queue. Without an image the terminal
 * goes straight back to the main menu. Otherwise BannerDialogTask shows the banner and returns to
 * the main menu when it closes. Neither path calls the reinit module.
 */
package ru.torteza.module.ending;

import i18n.LocalizedMessages;

import java.awt.EventQueue;
import java.awt.Image;

import org.apache.log4j.Logger;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.gui.adv.AdvDescription;
import ru.torteza.gui.adv.AdvExtractor;
import ru.torteza.gui.adv.ContentType;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.advanced.AdvDialog;
import ru.torteza.module.input.Environment;
import ru.torteza.sound.SoundPlayer;

/**
 * Подарок клиенту: показать рекламу после платежа
 *
 */
public final class GiftBannerModule extends EndingModuleBase
{
  private Logger logger = Logger.getLogger("pay");
  /**
   * Kept for the banner dialog's close listener, which reads the locale after onEnding has
   * returned.
   */
  private Environment environment;

  public GiftBannerModule(AppContext anContext)
  {
    super(anContext);
  };
  /**
   * Переопределение базового класса
   */
  public final  void onEnding(final Environment anEnv)
  {
    environment = anEnv;

    Pack pack = Session.getInstance().getPack();

    String skinCode = ComponentFactory.getInstance().getSkinCode();

    // A pack without a service passes a null id to the extractor.
    AdvDescription adv = AdvExtractor.getInstance().extract(
      skinCode,
      "CLOSE-PRESENT",
      pack.getService() != null ? pack.getService().getId() : null
    );

    Image image = null;

    // The sound plays even when no banner follows.
    SoundPlayer.getInstance().play("gift.mp3");

    if (adv != null && adv.getContentType() == ContentType.Image) {
      image = ComponentFactory.getInstance().getImageStore().getBannerBySize(adv.getBanner().getUrl(), null, null);
    }

    // Null here covers three cases: no advertisement, a content type other than an image, or an
    // image the store could not supply.
    if (image == null) {
      EventQueue.invokeLater(new Runnable() {
        public final  void run()
        {
          logger.info("Goto main menu");
                    context.returnToMainMenu();
                    Logger.getLogger("pay").info(LocalizedMessages.get("Module.finish", anEnv.getLocale()));
        }
      });
      return;
    }

    EventQueue.invokeLater(new BannerDialogTask(image));
  }

  /**
   * Задание диалога "банер"
   */
  final class BannerDialogTask
    implements Runnable
  {
    private Image image;

    public BannerDialogTask(Image image)
    {
      this.image = image;
    }

    public final void run()
    {
      logger.info("Show a grateful-present-banner dialog");

      AdvDialog grateful = new AdvDialog();
      grateful.init();
      grateful.setComplete(false);
      grateful.getDialogPanel().showBanner(image);


      grateful.addListener(new DialogListener()
      {
        public final  void dialogClosed(UserCase aCase)
        {
          logger.info("Dialog closed");
          logger.info("Goto main menu");
          context.returnToMainMenu();
          Logger.getLogger("pay").info(LocalizedMessages.get("Module.finish", environment.getLocale()));
        }
      });

      context.showDialog(grateful);
    }
  }
}
