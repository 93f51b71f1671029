/*
 * Collects a point value and a password, typed or entered through on-screen keyboards, and on
 * confirmation passes them with the LazyInitializator to a LoadKeyTask run by the TaskExecutor.
 * The dialog is built once and reused: callers call init to clear both fields and queue focus on
 * the point field, then show it. The keyboard and message dialogs are created lazily and cached in
 * fields. Each keyboard writes its result back into its field through an inner listener and then
 * hides itself. An empty field is reported in an InfoDialog and the dialog stays open.
 */
package ru.torteza.configurator;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.configurator.app.tasks.LoadKeyTask;
import ru.torteza.configurator.elements.DigitalDocument;
import ru.torteza.configurator.elements.LetterDocument;
import ru.torteza.configurator.keyboard.DigitalKeyboardDialog;
import ru.torteza.configurator.keyboard.KeyBoardListener;
import ru.torteza.configurator.keyboard.LetterKeyboardDialog;
import ru.torteza.configurator.keyboard.ScreenKeyboard;
import ru.torteza.configurator.resources.B;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.configurator.utils.DialogUtils;
import ru.torteza.system.util.ResourceLoader;

/**
 * Hides itself on cancel or a successful submit rather than disposing, so its components and
 * cached child dialogs survive between uses.
 */
public class LoadKeyDialog extends JDialog {

    /**
     * Класс для взаимодействия с БД.
     */
    private final LazyInitializator initializator;

    /**
     * Исполнитель долгих заданий (в другом потоке). GUI остается отзывчивым.
     */
    private final TaskExecutor taskExecutor;
    /**
     * Экранная клавиатура.
     */
    private ScreenKeyboard lk;
    /**
     * Keyboard for the point field, always a DigitalKeyboardDialog; lk may be digital or letter
     * depending on a system property.
     */
    private ScreenKeyboard dk;
    /**
     * Диалог для отображения нескольких строк текста.
     */
    private InfoDialog infoDialog;
    private final List<LoadKeyDialogListener> listeners;

    /**
     * Конструктор.
     *
     * @param initializator класс для взаимодействия с БД.
     * @param taskExecutor Исполнитель долгих заданий (в другом потоке). GUI
     * остается отзывчивым.
     */
    public LoadKeyDialog(Frame parent, boolean modal, final LazyInitializator initializator, TaskExecutor taskExecutor) {
        super(parent, modal);
        this.initializator = initializator;
        this.taskExecutor = taskExecutor;

        // initComponents must run first, because the DialogUtils hooks, icons and documents below
        // all act on the components it creates.
        this.initComponents();
        DialogUtils.setEscapeAction(this);
        DialogUtils.addCloseAction(this.cancelButton, this);

        // One icon instance serves both keyboard buttons.
        Icon kbd32 = ResourceLoader.getIcon("/icon/x32/keyboard.png");
        this.pointButton.setIcon(kbd32);
        this.passwordButton.setIcon(kbd32);

        // The document models are built with 5 and 25, the same numbers passed as lengths to the
        // point and password keyboards.
        this.pointTextField.setDocument(new DigitalDocument(5));
        this.passwordTextField.setDocument(new LetterDocument(25));

        this.listeners = new LinkedList<LoadKeyDialogListener>();
    }

    public void init() {
        // Clearing both fields means a reused dialog does not show the previous run's values; call
        // init before showing the dialog.
        this.pointTextField.setText("");
        this.passwordTextField.setText("");

        // Focus is requested later on the event queue because a component that is not yet showing
        // cannot take focus. When a modal dialog is shown right after init, the queued request
        // runs once the dialog is on screen.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                LoadKeyDialog.this.pointTextField.requestFocus();
            }
        });
    }

    /**
     * Initialize NetBeans.
     */
    private void initComponents() {

        this.titleLabel = new JLabel();
        this.pointLabel = new JLabel();
        this.pointTextField = new JTextField();
        this.pointButton = new JButton();
        this.passwordLabel = new JLabel();
        this.passwordTextField = new JTextField();
        this.passwordButton = new JButton();
        this.cancelButton = new JButton();
        this.processButton = new JButton();

        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setResizable(false);

        this.titleLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        this.titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(LoadKeyDialog.class);
        this.titleLabel.setText(resourceMap.getString("LoadKeyDialog.titleLabel.text", new Object[0])); // NOI18N

        this.pointLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        this.pointLabel.setText(resourceMap.getString("LoadKeyDialog.pointLabel.text", new Object[0])); // NOI18N

        this.pointTextField.setFont(new Font("Tahoma", 0, 15)); // NOI18N

        this.pointButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        // Non-focusable keyboard buttons leave keyboard focus in the text fields when clicked.
        this.pointButton.setFocusable(false);
        this.pointButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                LoadKeyDialog.this.pointButtonActionPerformed(evt);
            }
        });

        this.passwordLabel.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        this.passwordLabel.setText(resourceMap.getString("LoadKeyDialog.passwordLabel.text", new Object[0])); // NOI18N

        this.passwordTextField.setFont(new Font("Tahoma", 0, 15)); // NOI18N

        this.passwordButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        this.passwordButton.setFocusable(false);
        this.passwordButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                LoadKeyDialog.this.passwordButtonActionPerformed(evt);
            }
        });

        this.cancelButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        this.cancelButton.setText(resourceMap.getString("LoadKeyDialog.cancelButton.text", new Object[0])); // NOI18N
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                LoadKeyDialog.this.cancelButtonActionPerformed(evt);
            }
        });

        this.processButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        this.processButton.setText(resourceMap.getString("LoadKeyDialog.processButton.text", new Object[0])); // NOI18N
        this.processButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                LoadKeyDialog.this.processButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        // Each text field prefers 404 pixels and takes spare width, with a 40-pixel keyboard
        // button beside it; the 46-pixel gap keeps the point label out of the button column.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(this.titleLabel, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addComponent(this.pointLabel, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                                        .addGap(46, 46, 46))
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                .addComponent(this.passwordLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                                                .addComponent(this.pointTextField, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(this.pointButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addComponent(this.passwordTextField, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(this.passwordButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(this.cancelButton)
                                        .addGap(18, 18, 18)
                                        .addComponent(this.processButton)))
                        .addContainerGap()));
        // Rows run top to bottom: title, point label, point field and button, password label,
        // password field and button, then cancel and process side by side. Fields and buttons are
        // 35 pixels tall.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.titleLabel)
                        .addGap(18, 18, 18)
                        .addComponent(this.pointLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(this.pointTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                .addComponent(this.pointButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(this.passwordLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(this.passwordTextField, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                .addComponent(this.passwordButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(this.cancelButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                                .addComponent(this.processButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        this.pack();
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        // Only hides the dialog; the entered text stays until the next init.
        this.setVisible(false);
    }

    private void processButtonActionPerformed(ActionEvent evt) {

        // The checks run in order and stop at the first failure, so with both fields empty only
        // the point message is shown. The test is isEmpty, so any non-empty text passes.
        if (this.pointTextField.getText().isEmpty()) {
            getInfoDialog().setText(B.get("LoadKeyDialog.error.point"));
            getInfoDialog().setVisible(true);
            return;
        }

        if (this.passwordTextField.getText().isEmpty()) {
            getInfoDialog().setText(B.get("LoadKeyDialog.error.password"));
            getInfoDialog().setVisible(true);
            return;
        }

        // The dialog is hidden before the task is queued; hiding leaves the fields unchanged, so
        // the task receives exactly what was entered.
        this.setVisible(false);
        this.taskExecutor.execute(new LoadKeyTask(this.pointTextField.getText(), this.passwordTextField.getText(), this.initializator));
    }

    private void pointButtonActionPerformed(ActionEvent evt) {
        // Created on first use and reused afterwards; with this dialog as owner and modal set to
        // true, the keyboard blocks this dialog while it is open.
        if (this.dk == null) {
            this.dk = new DigitalKeyboardDialog(this, true);
            // A null argument centres the keyboard on the screen.
            this.dk.setLocationRelativeTo(null);
            this.dk.setKeyBoardListener(new LocalDigitalKeyBoardListener());
        }
        // The keyboard starts from the field's current text and gets the length 5 and the label
        // text. The third argument is false here and true for the password keyboard.
        this.dk.init(this.pointTextField.getText(), 5, false, this.pointLabel.getText());
        // On a modal dialog this call returns only after the keyboard is hidden, which
        // LocalDigitalKeyBoardListener does after storing the result.
        this.dk.setVisible(true);
    }

    private void passwordButtonActionPerformed(ActionEvent evt) {
        if (this.lk == null) {
            // The keyboard kind is read from the system property once, on first use: "digital"
            // selects the digital keyboard, and any other value, null included, selects the letter
            // keyboard. Later changes to the property do not affect the cached lk.
            if ("digital".equals(SystemProp.getLoadKeyDialogKBType())) {
                this.lk = new DigitalKeyboardDialog(this, true);
            } else {
                this.lk = new LetterKeyboardDialog(this, true);
            }
            this.lk.setLocationRelativeTo(null);
            // Both keyboard kinds report through LocalLetterKeyBoardListener, so the result always
            // lands in passwordTextField.
            this.lk.setKeyBoardListener(new LocalLetterKeyBoardListener());
        }
        this.lk.init(this.passwordTextField.getText(), 25, true, this.passwordLabel.getText());
        this.lk.setVisible(true);
    }

    /**
     * Writes the keyboard result into the point field and hides dk, which lets the blocked
     * setVisible call in pointButtonActionPerformed return.
     */
    private class LocalDigitalKeyBoardListener implements KeyBoardListener {

        @Override
        public void onResult(String data) {
            LoadKeyDialog.this.pointTextField.setText(data);
            LoadKeyDialog.this.dk.setVisible(false);
        }
    }

    /**
     * Does the same for the password field and lk, whichever keyboard kind lk holds.
     */
    private class LocalLetterKeyBoardListener implements KeyBoardListener {

        @Override
        public void onResult(String data) {
            LoadKeyDialog.this.passwordTextField.setText(data);
            LoadKeyDialog.this.lk.setVisible(false);
        }
    }


    /**
     * Built on the first error and reused afterwards, so each later message replaces the previous
     * text through setText.
     */
    private InfoDialog getInfoDialog() {
        if (this.infoDialog == null) {
            // The inherited rootPaneCheckingEnabled flag is passed as the modality argument;
            // JDialog sets this flag to true during construction, so the message dialog is modal.
            this.infoDialog = new InfoDialog(this, this.rootPaneCheckingEnabled);
            this.infoDialog.setLocationRelativeTo(null);
        }
        return this.infoDialog;
    }

    private JButton cancelButton;
    private JButton passwordButton;
    private JLabel passwordLabel;
    private JTextField passwordTextField;
    private JButton pointButton;
    private JLabel pointLabel;
    private JTextField pointTextField;
    private JButton processButton;
    private JLabel titleLabel;
}
