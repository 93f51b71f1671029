package ru.torteza.skin.smoke.content.universal;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.syvovio.gui.XMLGuiConfig;
import org.syvovio.gui.util.XmlguiImageStore;
import org.syvovio.gui.widgets.KsScrollBarUI;
import org.syvovio.gui.widgets.Panel;
import org.syvovio.gui.widgets.TextPane;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.VSTemplateProcessor;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.TextFormatter;

/**
 * <p>Информационный экран кардридера: текст из html-шаблона cardreader<br>
 * </p>   
 *
 */
public class CardReaderInfoScreen extends BaseScreen {

    /**
     * Template folder ending in "html" plus the file separator; it stays null when neither config
     * folder is set.
     */
    private String htmlFolder;
    private Panel iconViewPanel = null;
    private VSTemplateProcessor templateProcessor;
    private JTextPane infoTextPane;
    private TextPane scrollTextPane;
    /**
     * Only the first scheduled scroll reset clears this instead of updating the scrollbar buttons.
     */
    private boolean firstLoad = true;

	/**
	 * Создает экран для предназначения по умолчанию
	 * 
	 * @throws Exception
	 */
	public CardReaderInfoScreen() throws Exception {
		// Default layout id for this screen.
		this("InfoCommonScreen2");
	}

	/**
	 * Создает экран
	 * 
	 * @param id
	 *            - идентификатор
	 * @throws Exception
	 */
	public CardReaderInfoScreen(String id) throws Exception {
		super(id);
   		
        // Папка с html-шаблонами
        String t = "html";
        // The suffix is appended to the base folder: for a base D, the folder becomes D + "html" +
        // separator.
        t += File.separator;

        if (XMLGuiConfig.getDevDesignSourceFolder() != null
            && !XMLGuiConfig.getDevDesignSourceFolder().isEmpty()) {
                    htmlFolder = XMLGuiConfig.getDevDesignSourceFolder() + t;
        }
        // The source folder is consulted only when the design folder gave nothing.
        if (htmlFolder == null && XMLGuiConfig.getDevSourceFolder() != null
            && !XMLGuiConfig.getDevSourceFolder().isEmpty()) {
                    htmlFolder = XMLGuiConfig.getDevSourceFolder() + t;
        }

        // Optional lookups: either widget may be absent, and later code checks for null before
        // use.
        iconViewPanel = Panel.findOptionWidgetInParent("imageIconView", contentPanel);

        scrollTextPane = TextPane.findOptionWidgetInParent("allInfoTextPane", contentPanel);
        if (scrollTextPane != null) {
            infoTextPane = (JTextPane) scrollTextPane.getRealWidget();
            // Widens the vertical scrollbar to Scaler.x(30) and keeps its preferred height.
            Dimension scrollBarSize = ((JScrollPane) scrollTextPane.getWidget()).getVerticalScrollBar().getPreferredSize();
            ((JScrollPane) scrollTextPane.getWidget()).getVerticalScrollBar().setPreferredSize(new Dimension(
                            Scaler.x(30), scrollBarSize.height));
        }
        try {
            // Templates are processed by name relative to this folder ("" when unset); on failure
            // the error is reported and templateProcessor stays null.
            templateProcessor = new VSTemplateProcessor(htmlFolder!=null?htmlFolder:"");
        } catch (Exception ex) {
            ProblemNotifier.notifyError(ex);
        }
        if (infoTextPane != null) {
            infoTextPane.setOpaque(false);
            infoTextPane.setContentType("text/html");
            infoTextPane.setEditable(false);
            infoTextPane.setFocusable(false);
            infoTextPane.setText("");
        }

	}

	/**
	 * Инициализирует экран
	 * 
	 * @param sd
	 *            - описание
	 * @param si
	 *            - состояние
	 */
	@Override
	public void init(ScreenDescription sd, ScreenInit si)
			throws InitException {
        super.init(sd, si);   
        // Локализация сообщений
        MessageBundles.setLocale(si.getLocale());
        // Выставляем баннер
        BannerPlacer.placeBanner(imagePanel, si.getService(), menuRedirectListener,
                    true, "INFO", "TOP");
        // Получаем описание экрана
        String info;
        // Only an InfoScreenDescription supplies the fallback text; any other description aborts
        // init.
        if (sd instanceof InfoScreenDescription) {
            InfoScreenDescription isd = (InfoScreenDescription) sd;
            info = isd.getInfo();
        } else {
            throw new InitException("Needs for InfoScreenDescription");
        }

        // For language "ru" this tries "cardreader_ru.html" first and then "cardreader.html"; with
        // no locale, both names are "cardreader.html".
        String fileName = "cardreader" + (MessageBundles.getLocale() != null ? ("_" + MessageBundles.getLocale().getLanguage()) : "") + ".html";
        String altFileName = "cardreader.html";
        String html_info = resolveHtml(fileName, altFileName);
        // The .htm pair is tried only when both .html names give null or empty text.
        if (html_info == null || html_info.isEmpty()) {
        	fileName = "cardreader" + (MessageBundles.getLocale() != null ? ("_" + MessageBundles.getLocale().getLanguage()) : "") + ".htm";
            altFileName = "cardreader.htm";
            html_info = resolveHtml(fileName, altFileName);
        }
        // A null or empty result keeps the description text.
        if (html_info != null && !html_info.isEmpty()) {
        	info = html_info;
        }
        CardReaderInfoScreen.this.accept(info);        
	}

    /**
     * отображение картинки
     * @param info
     */
	private void showImage(String info) {
        if (iconViewPanel != null) {
	        // Установка (смены) картинки
	        Image image = null;
	        if (info.startsWith("img://")) {
	            image = XmlguiImageStore.getInstance().getImage(info.substring(6));
	        }
	        ImagePanel iconPanel = (ImagePanel) iconViewPanel.getWidget();
	        // If the image is not found, the panel keeps its current image.
	        if (iconPanel != null && image != null) {
	            iconPanel.setImage(image, false);
	        }
        }
	}
	
    /**
     * Перерисовка панели и сброс прокрутки текста
     */
	private void refreshLocale() {
		// The panel is hidden and shown again around scheduling, while the scroll reset itself
		// runs later on the event thread, after the new text has been laid out.
		contentPanel.getWidget().setVisible(false);
		if (scrollTextPane != null) {
	        SwingUtilities.invokeLater(new Runnable() {
	        	@Override
	        	public void run() {
	                ((JScrollPane) scrollTextPane.getWidget()).getVerticalScrollBar().setValue(0);
	                ((KsScrollBarUI) ((JScrollPane) scrollTextPane.getWidget()).getVerticalScrollBar().getUI())
	                			.layoutScrollBar(((JScrollPane) scrollTextPane.getWidget()).getVerticalScrollBar(), true);
	                // The first run only lays out the scrollbar and clears firstLoad; later runs
	                // also update the scrollbar buttons and repaint.
	                if (!firstLoad) {
		                ((KsScrollBarUI) ((JScrollPane) scrollTextPane.getWidget()).getVerticalScrollBar().getUI())
		                			.updateButtons(10, 10);
		                scrollTextPane.getWidget().repaint();
		            }
	                else {
	                	firstLoad = false;
	                }
	        	}
	        });
        }
        contentPanel.getWidget().setVisible(true);
	}
	
         
    /**
     * Получение шаблона для локали или общего
     * @param fileName
     * @param altFileName
     * @return
     * 		содержимое обработанного файла или null, если файлов нет
     */
    protected final String resolveHtml(String fileName, String altFileName) {
        // Looks for fileName in htmlFolder and then for altFileName, and processes whichever
        // exists first by its bare name; it returns null when neither file exists.
        File file = null;
        String html_info = null;

        file = new File(htmlFolder + fileName);
        if (file.exists()) {
            html_info = templateProcessor.process(fileName);
        } else {
            file = new File(htmlFolder + altFileName);
            if (file.exists()) {
                html_info = templateProcessor.process(altFileName);
            }
        }
        return html_info;
    }
    
    @Override
	public void setListener(ScreenListener listener) {}

	@Override
	public KeyboardListener getKeyboardListener() {
		return null;
	}

	@Override
	public ActionNotifier getActionNotifier() {
		return null;
	}
	
    /**
     * Отображение картинки и текста информационной панели
     * @param info
     * 		текст или ссылка на картинку (img://)
     */
	protected final void accept(String info) {
		// With null text, or with no text pane, nothing changes, not even the image, because
		// showImage is called inside this check.
		if (info != null) {
			if (infoTextPane != null) {
				// картинка
				showImage(info);
				// записываем HTML-текст
				infoTextPane.setText(TextFormatter.wrapHtmlAligned(info, "center"));
				refreshLocale();
			}
		}
	}
	
}
