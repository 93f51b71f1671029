/*
 * Collects a point number and a password and passes them to a LoadKeyTask, which runs on the
 * TaskExecutor given to the constructor. Each field can be typed in or filled from an on-screen
 * keyboard dialog. A keyboard is created on first use and reused after that; its listener writes
 * the result back into the field and hides the keyboard. Validation only checks that neither field
 * is empty, and the first empty one is reported in an InfoDialog that is also created lazily.
 * Callers should call init before each showing, to clear both fields and move focus to the point
 * field.
 */
package ru.torteza.configurator;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.jdesktop.application.ResourceMap;

import ru.torteza.app.configuration.SystemProperties;
import ru.torteza.configurator.app.tasks.LoadKeyTask;
import ru.torteza.configurator.elements.DigitalDocument;
import ru.torteza.configurator.elements.LetterDocument;
import ru.torteza.configurator.keyboard.DigitalKeyboardDialog;
import ru.torteza.configurator.keyboard.KeyBoardListener;
import ru.torteza.configurator.keyboard.LetterKeyboardDialog;
import ru.torteza.configurator.keyboard.ScreenKeyboard;
import ru.torteza.configurator.resources.Messages;
import ru.torteza.configurator.task.TaskExecutor;
import ru.torteza.configurator.utils.DialogUtils;
import ru.torteza.system.util.IconLoader;

public class LoadKeyDialog extends JDialog {

    /**
     * Handed unchanged to every LoadKeyTask this dialog starts.
     */
    private final ru.torteza.configurator.app.LazyInitializator initializator;
    private final TaskExecutor taskExecutor;

    /**
     * Created on the first password-button click. It may be a DigitalKeyboardDialog when the
     * system property asks for one.
     */
    private ScreenKeyboard letterKeyboard;
    /**
     * Created on the first point-button click and kept for later clicks.
     */
    private ScreenKeyboard digitalKeyboard;
    /**
     * Created by getInfoDialog on first use.
     */
    private InfoDialog infoDialog;

    private final List<LoadKeyDialogListener> listeners;

    public LoadKeyDialog(Frame parent, boolean modal,
            ru.torteza.configurator.app.LazyInitializator initializator, TaskExecutor taskExecutor) {
        super(parent, modal);
        this.initializator = initializator;
        this.taskExecutor = taskExecutor;

        // Must run before the lines below, which set icons and documents on components that
        // initComponents creates.
        initComponents();

        DialogUtils.setEscapeAction(this);
        DialogUtils.addCloseAction(cancelButton, this);

        Icon kbd32 = IconLoader.loadIcon("/icon/x32/keyboard.png");
        pointButton.setIcon(kbd32);
        passwordButton.setIcon(kbd32);
        // The limits 5 and 25 here are the same numbers passed as the second argument to each
        // keyboard's init, so change each pair together.
        pointTextField.setDocument(new DigitalDocument(5));
        passwordTextField.setDocument(new LetterDocument(25));

        listeners = new LinkedList<>();
    }

    /**
     * Clears both fields so that nothing typed in an earlier showing is left.
     */
    public void init() {
        pointTextField.setText("");
        passwordTextField.setText("");

        // The focus request is queued on the event thread, so it runs after the current event
        // finishes. A dialog shown right after init is displayable by then; a focus request on a
        // field that is not yet displayable has no effect.
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                pointTextField.requestFocus();
            }
        });
    }

    private void initComponents() {

        titleLabel = new JLabel();
        pointLabel = new JLabel();
        pointTextField = new JTextField();
        pointButton = new JButton();
        passwordLabel = new JLabel();
        passwordTextField = new JTextField();
        passwordButton = new JButton();
        cancelButton = new JButton();
        processButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        titleLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // Label and button texts are looked up in the resource map kept for the LoadKeyDialog
        // class.
        ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(Application.class).getContext().getResourceMap(LoadKeyDialog.class);
        titleLabel.setText(resourceMap.getString("LoadKeyDialog.titleLabel.text", new Object[0])); // NOI18N

        pointLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        pointLabel.setText(resourceMap.getString("LoadKeyDialog.pointLabel.text", new Object[0])); // NOI18N

        pointTextField.setFont(new java.awt.Font("Tahoma", 0, 15));

        pointButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        // A button that cannot take focus leaves keyboard focus in the text field when it is
        // clicked. The password button does the same.
        pointButton.setFocusable(false);
        pointButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                pointButtonActionPerformed(evt);
            }
        });

        passwordLabel.setFont(new java.awt.Font("Tahoma", 0, 15));
        passwordLabel.setText(resourceMap.getString("LoadKeyDialog.passwordLabel.text", new Object[0])); // NOI18N

        passwordTextField.setFont(new java.awt.Font("Tahoma", 0, 15));

        passwordButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        passwordButton.setFocusable(false);
        passwordButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                passwordButtonActionPerformed(evt);
            }
        });

        cancelButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        cancelButton.setText(resourceMap.getString("LoadKeyDialog.cancelButton.text", new Object[0])); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        processButton.setFont(new java.awt.Font("Tahoma", 0, 15));
        processButton.setText(resourceMap.getString("LoadKeyDialog.processButton.text", new Object[0])); // NOI18N
        processButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                processButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Each text field has a 40-pixel keyboard button to its right. The point field shares a
        // parallel group with the password label, so both take the same width. Cancel and process
        // sit side by side, 18 pixels apart.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(titleLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(pointLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                .addGap(46, 46, 46))
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                .addComponent(passwordLabel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                .addComponent(pointTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pointButton, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(passwordTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(passwordButton, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGroup(layout.createSequentialGroup()
                .addComponent(cancelButton)
                .addGap(18, 18, 18)
                .addComponent(processButton)))
                .addContainerGap())
        );
        // Fields and buttons are 35 pixels high, and each field sits on a shared baseline with its
        // button.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(titleLabel)
                .addGap(18, 18, 18)
                .addComponent(pointLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(pointTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(pointButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(passwordLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(passwordTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(passwordButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(cancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(processButton, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Only hides the dialog and leaves the typed text in place; init clears it before the next
     * use.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    /**
     * The point field is checked before the password field. With both empty, only the point error
     * is shown and the method returns. With both filled, the dialog hides and the task starts with
     * the raw field texts.
     */
    private void processButtonActionPerformed(ActionEvent evt) {
        if (pointTextField.getText().isEmpty()) {
            getInfoDialog().setText(Messages.get("LoadKeyDialog.error.point"));
            getInfoDialog().setVisible(true);
            return;
        }
        if (passwordTextField.getText().isEmpty()) {
            getInfoDialog().setText(Messages.get("LoadKeyDialog.error.password"));
            getInfoDialog().setVisible(true);
            return;
        }
        // The dialog hides before the task is handed to the executor.
        setVisible(false);
        taskExecutor.execute(new LoadKeyTask(pointTextField.getText(), passwordTextField.getText(), initializator));
    }

    private void pointButtonActionPerformed(ActionEvent evt) {
        // Created once, with this dialog as owner and as a modal window. The same instance and
        // listener serve every later click.
        if (digitalKeyboard == null) {
            digitalKeyboard = new DigitalKeyboardDialog(this, true);
            digitalKeyboard.setLocationRelativeTo(null);
            digitalKeyboard.setKeyBoardListener(
                    new LocalDigitalKeyBoardListener());
        }
        // The keyboard is re-initialised on each opening with the field's current text, the limit
        // 5, the flag false and the field label's text.
        digitalKeyboard.init(pointTextField.getText(), 5, false, pointLabel.getText());
        digitalKeyboard.setVisible(true);
    }

    private void passwordButtonActionPerformed(ActionEvent evt) {
        if (letterKeyboard == null) {
            // The property is read only when the keyboard is first created. "digital" gives a
            // DigitalKeyboardDialog; any other value, null included, gives a LetterKeyboardDialog,
            // and later changes to the property are not seen.
            if ("digital".equals(SystemProperties.getLoadKeyPasswordDialog())) {
                letterKeyboard = new DigitalKeyboardDialog(this, true);
            } else {
                letterKeyboard = new LetterKeyboardDialog(this, true);
            }
            letterKeyboard.setLocationRelativeTo(null);
            letterKeyboard.setKeyBoardListener(
                    new LocalLetterKeyBoardListener());
        }
        // Uses the password limit of 25 and the flag true, unlike the point keyboard's 5 and
        // false.
        letterKeyboard.init(passwordTextField.getText(), 25, true, passwordLabel.getText());
        letterKeyboard.setVisible(true);
    }

    /**
     * The only path by which the point keyboard's result reaches pointTextField. It also hides the
     * keyboard.
     */
    private class LocalDigitalKeyBoardListener implements KeyBoardListener {

        @Override
        public void onResult(String data) {
            pointTextField.setText(data);
            digitalKeyboard.setVisible(false);
        }
    }

    /**
     * The only path by which the password keyboard's result reaches passwordTextField. It also
     * hides the keyboard.
     */
    private class LocalLetterKeyBoardListener implements KeyBoardListener {

        @Override
        public void onResult(String data) {
            passwordTextField.setText(data);
            letterKeyboard.setVisible(false);
        }
    }

    /**
     * The inherited rootPaneCheckingEnabled flag is passed as the modal argument. JDialog sets
     * that flag to true during construction, so the info dialog is modal and blocks until it is
     * closed.
     */
    private InfoDialog getInfoDialog() {
        if (infoDialog == null) {
            infoDialog = new InfoDialog(this, rootPaneCheckingEnabled);
            infoDialog.setLocationRelativeTo(null);
        }
        return infoDialog;
    }

    /**
     * These components are created in initComponents and stay null until it runs.
     */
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
