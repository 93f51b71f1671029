package ru.torteza.gui.screen.content.dialog;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.dialog.DialogTimer;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.PanelListener;
import ru.torteza.gui.screen.shell.Shell;

/**
 * Базовый класс для создания кастомных диалогов
 *
 */
public class CustomContentDialog implements DialogInterface, ContentScreen {

  /**
   * Время таймаута диалога
   */
  private int timeout;
  /**
   * Слушатели диалога
   */
  private Set<CustomDialogListener> listeners;
  /**
   * Кастомная панель
   */
  private CustomPanel dialogPanel;
  /**
   * Время показа диалога
   */
  protected long showTime;
  /**
   * Обработано ли событие
   */
  protected boolean complete;
  /**
   * Внешний интерфейс
   */
  protected Shell shell;

  /**
   * Конструктор
   * @param dialogPanel кастомная панель диалога
   * @param timeout - таймаут диалога
   */
  public CustomContentDialog(CustomPanel dialogPanel, int timeout) {
    // Both checks run before any field is set, so a rejected dialog never attaches a listener to
    // the panel.
    if (dialogPanel == null) {
      throw new IllegalArgumentException("Нуждаюсь в DialogPanel");
    }
    // Only a positive timeout is accepted; zero and negative values are rejected.
    if (timeout <= 0) {
      throw new IllegalArgumentException("Таймаут должен быть неотрицательный");
    }
    this.dialogPanel = dialogPanel;
    this.timeout = timeout;
    listeners = new HashSet<>();
    // User actions from the panel go through this inner listener into the same once-only
    // notification used on timeout.
    dialogPanel.setListener(new LocalPanelListener());
  }

  /**
   * Установка слушателя диалога
   * @param l  слушатель
   */
  public void addListener(CustomDialogListener l) {
    if(l != null) {
      listeners.add(l);
    }
  }

  private class LocalPanelListener implements PanelListener {

    @Override
    public void onUserAction(Object result) {
      fireActionPerformed(result);
    }
  }

  /**
   * Оповещает слушателей о закрытии диалога, только один раз
   * @param result - объект результат
   */
  private void fireActionPerformed(Object result) {
    // The flag is set before listeners run, so a second action or a timeout during onClose fires
    // nothing. Whichever comes first, user action or processDefaultActon, wins.
    if (!complete) {
      complete = true;
      for (CustomDialogListener l : listeners) {
        l.onClose(result);
      }
    }
  }

  /**
   * Указание, что диалог завершен
   * @param b -  завершен или нет
   */
  public void setComplete(boolean b) {
    // Passing false re-arms the dialog, so the next action or timeout notifies listeners again.
    complete = b;
  }

  @Override
  public JPanel getPanel() {
    return dialogPanel.getPanel();
  }

  @Override
  public long getShowTime() {
    return showTime;
  }

  @Override
  public int getTimeOut() {
    return timeout;
  }

  @Override
  public void show(Shell shell) {
    if (shell == null) {
      throw new IllegalArgumentException("Нуждаюсь в Shell");
    }
    this.shell = shell;
    // The start time is set before the dialog is registered with DialogTimer.
    showTime = System.currentTimeMillis();
    DialogTimer.getInstance().addDialog(this);
    shell.showContent(this);
  }

  /**
   * Обработчик по-умолчанию - по достижению таймаута
   */
  @Override
  public void processDefaultActon() {
    // On timeout listeners receive null as the result.
    fireActionPerformed(null);
  }

  @Override
  public void afterShow() {
      //ничего
  }

  @Override
  public void afterHide() {
      //ничего
  }

  @Override
  public boolean isUseUserAction() {
    return false;
  }
}
