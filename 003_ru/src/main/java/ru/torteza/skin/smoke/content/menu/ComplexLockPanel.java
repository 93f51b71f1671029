package ru.torteza.skin.smoke.content.menu;

import i18n.LocalizedMessages;

import javax.swing.JPanel;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui.screen.popup.lock.LockScreen;
import ru.torteza.gui2.screen.custom.ComplexLockScreen;
import ru.torteza.gui2.screen.custom.LockScreenInit;
import ru.torteza.skin.smoke.locale.MessageBundles;
import ru.torteza.skin.smoke.popup.panel.BsLockScreen;

/**
 * Экран блокировки: пустой экран, поверх которого показывается окно "Lock" с состоянием
 * терминала (код состояния и подсостояния) и телефоном поддержки дилера.
 */
public class ComplexLockPanel implements ComplexLockScreen {

	private final JPanel panel = new JPanel();
	private BsLockScreen lockScreen;

	/**
	 * Null when the lock window can't be built.
	 */
	@Override
	public LockScreen init(LockScreenInit init) {
		try {
			if (lockScreen == null) {
				lockScreen = new BsLockScreen();
			}
		} catch (Exception ex) {
			ProblemNotifier.notifyError(ex);
			return null;
		}
		MessageBundles.setLocale(init.getLocale());
		String text = LocalizedMessages.get("ServiceMenu.status.lock", init.getLocale()) + " " + init.getError() + "." + init.getWarning();
		if (init.getDealer() != null && init.getDealer().getSupport() != null) {
			text += "<br>" + MessageBundles.getMessage("support") + " " + init.getDealer().getSupport();
		}
		lockScreen.setText(text);
		return lockScreen;
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void afterShow() {
	}

	@Override
	public void afterHide() {
	}
}
