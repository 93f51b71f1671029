package ru.torteza.skin.smoke.content.universal;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.syvovio.gui.util.XmlguiImageStore;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Panel;
import org.syvovio.gui.widgets.TextPane;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.utils.FieldUtil;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SimpleActionListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.TextFormatter;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.FileUtilException;
import ru.torteza.system.util.PathUtils;

/**
 * <p>Информационный экран: текст или картинка из описания экрана,<br>
 * из данных модели (InputElement по ключу описания) или из файла.</p>
 */
public final class InfoScreen extends BaseScreen{

	private Panel iconViewPanel = null;
    private InfoScreenDescription description;
    private SimpleActionListener nextListener;
	private SimpleActionListener prevListener;
    private SimpleActionListener exitListener;
	private JTextPane infoTextPane;
    /**
     * Package-visible so that InfoScreenScrollTask can reach the pane and flip firstLoad after its
     * first run.
     */
    TextPane scrollTextPane;
    boolean firstLoad = true;
	
    public InfoScreen() throws Exception {
        super("InfoCommonScreen");
        firstLoad = true;
        nextListener = new SimpleActionListener("Next");
        prevListener = new SimpleActionListener("Prev");
        exitListener = new SimpleActionListener("Exit");
        // Если есть кнопка-заголовок, скрываем кнопку "Далее" навигации, иначе берем ее
        if (headerButton != null) {
            navigation.setNextVisible(false);
        } else  {
	        headerButton = navigation.getNextButton();
        }
        if (headerButton != null) {
    		headerButton.setVisible(true);
            headerButton.addActionListener(nextListener);
        }
        navigation.setExitActionListener(exitListener, false);
        navigation.setBackActionListener(prevListener, false);
        iconViewPanel = Panel.findOptionWidgetInParent("imageIconView", contentPanel);
        if (headerButton == null) {
            headerButton = Button.findOptionComponentInParent("nextButton", contentPanel);
        }
        scrollTextPane = TextPane.findOptionWidgetInParent("allInfoTextPane", contentPanel);
        if (scrollTextPane != null) {
            infoTextPane = (JTextPane) scrollTextPane.getRealWidget();        
            Dimension scrollBarSize 
            	= ((JScrollPane) scrollTextPane.getWidget()).getVerticalScrollBar().getPreferredSize();
            ((JScrollPane) scrollTextPane.getWidget()).getVerticalScrollBar().setPreferredSize(
            	new Dimension(Scaler.x(30), scrollBarSize.height));
        }
        if (infoTextPane != null) {
	        infoTextPane.setOpaque(false);
	        infoTextPane.setContentType("text/html");
	        infoTextPane.setEditable(false);
	        infoTextPane.setFocusable(false);
	        infoTextPane.setText("");
        }
    }
    
    @Override
	public final void init(ScreenDescription sd, ScreenInit si) throws InitException {
        super.init(sd, si);
        BannerPlacer.placeBanner(imagePanel, si.getService(), menuRedirectListener, 
        	true, "INFO", "TOP");
        // Настраиваем кнопки экрана
        updateButtons(sd, nextListener);
        if (headerButton != null) {
        	headerButton.setEnabled(true);
        }
        log.info("Open SmokeInfoCommonScreen");                
        // Получаем описание экрана
        String info;
        if (sd instanceof InfoScreenDescription) {
        	description = (InfoScreenDescription) sd;
        }
        else {
            throw new InitException("Needs for InfoScreenDescription");
        }
        info = description.getInfo();
        // A value under the description's key replaces the description text, but only when it is
        // an InputElement.
        Object obj = si.getData().get(description.getKey());
        if (obj instanceof InputElement) {
        	info = ((InputElement) obj).getValue();
        }
        // Загружаем текст из файла
        if (info.startsWith("file://")) {
            File infoFolder = new File(PathUtils.getAppHome() + "/resources/info/");
            File infoFile = new File(PathUtils.getAppHome() + "/resources/info/" + 
					info.substring(7));
            if (isInsideFolder(infoFolder, infoFile)) {
	            try {
	            	String content = FileUtil.readFile(infoFile, "UTF-8");
	        		// Placeholders in the file are filled from the screen data before
	        		// FieldUtil.getHelp formats the result.
	        		info = FieldUtil.getHelp(StoreHelper.processHelpTemplate(content, si.getData()));
	            } catch (FileUtilException e) {
	                ProblemNotifier.notifyError(e);
	            }
            }
        }
        InfoScreen.this.accept(info);
    }

    /**
     * Проверяет, что файл находится внутри указанной папки
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            // Appending the separator stops a sibling folder from matching by prefix:
            // ".../info2/x" does not start with ".../info/".
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            // A path that cannot be made canonical is treated as outside the folder.
            return false;
        }
    }
    
    /**
     * Отображение картинки и текста информационной панели
     * @param info
     * 		текст или ссылка на картинку (img://)
     */
	private void accept(String info) {
		if (iconViewPanel != null) {
	        // Установка (смены) картинки
	        Image image = null;
	        if (info.startsWith("img://")) {
	            image = XmlguiImageStore.getInstance().getImage(info.substring(6));
	        }
	        ImagePanel iconPanel = (ImagePanel) iconViewPanel.getWidget();
	        if (iconPanel != null && image != null) {
	            iconPanel.setImage(image, false);
	        }
		}
        
        // записываем HTML-текст
        if (infoTextPane != null) {
            infoTextPane.setText(TextFormatter.wrapHtmlAligned(info, "center"));
        }
		// The content panel is hidden and shown again around scheduling; the scroll reset runs
		// later on the event thread, after the text has been set.
		InfoScreen.this.contentPanel.getWidget().setVisible(false);
		if (InfoScreen.this.scrollTextPane != null) {
			SwingUtilities.invokeLater(new InfoScreenScrollTask(InfoScreen.this));
		}
		InfoScreen.this.contentPanel.getWidget().setVisible(true);
	}
	
    /**
     * Перерисовка панели и сброс прокрутки текста
     */
	private void refreshLocale() {
		// Does the same panel refresh and scroll reset as the end of accept, without changing the
		// text.
		contentPanel.getWidget().setVisible(false);
		if (scrollTextPane != null) {
			SwingUtilities.invokeLater(new InfoScreenScrollTask(InfoScreen.this));
		}
		contentPanel.getWidget().setVisible(true);
	}

	@Override
	public final void setListener(ScreenListener listener) {
		// The same ScreenListener receives all three navigation actions.
		nextListener.setListener(listener);
		prevListener.setListener(listener);
		exitListener.setListener(listener);
	}

	@Override
	public final KeyboardListener getKeyboardListener() {
		return null;
	}

	@Override
	public final ActionNotifier getActionNotifier() {
		return null;
	}
    
}
