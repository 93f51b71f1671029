/*
 * Shows a dialog whose text area the caller fills, through getTextArea, with the steps and result
 * of a cash-in device test. The window's own close control is ignored, so the dialog is closed
 * with its close button. That button first tells the single registered listener through onClose,
 * then hides the window without disposing it, so the dialog can be shown again.
 */
package ru.torteza.configurator;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Диалоговое окно для тестирования купюроприемника. Отображает ход тестирования
 * и результат.
 */
public class TestCashinDialog extends JDialog {

    /**
     * Обработчик.
     */
    private TestCashinDialogListener listener;

    /**
     * Конструктор.
     */
    public TestCashinDialog(Frame parent, boolean modal) {
        super(parent, modal);
        // initComponents must run first because the listener below is attached to closeButton,
        // which it creates.
        this.initComponents();
        this.closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The listener is optional; with none set, pressing close only hides the dialog.
                if (TestCashinDialog.this.listener != null) {
                    TestCashinDialog.this.listener.onClose();
                }
                // Hiding rather than disposing keeps the components and the text-area contents for
                // the next showing.
                TestCashinDialog.this.setVisible(false);
            }
        });
    }

    /**
     * Установить обработчик.
     */
    public void setListener(TestCashinDialogListener listener) {
        // Replaces any earlier listener; passing null turns the onClose notification off.
        this.listener = listener;
    }

    /**
     * @return текстовое поле для отображения шагов тестирования.
     */
    public JTextArea getTextArea() {
        // Returns the live component, so text the caller appends appears in the dialog directly.
        return this.textArea;
    }

    /**
     * Initialize NetBeans.
     */
    private void initComponents() {

        this.closeButton = new JButton();
        this.jScrollPane1 = new JScrollPane();
        this.textArea = new JTextArea();

        // With the frame close control ignored, closing goes through closeButton, which is where
        // onClose is fired.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        ResourceMap resourceMap = Application.getInstance(Application.class).getContext().getResourceMap(TestCashinDialog.class);
        this.setTitle(resourceMap.getString("TestCashinDialog.title", new Object[0])); // NOI18N

        this.closeButton.setFont(new Font("Tahoma", 0, 15)); // NOI18N
        this.closeButton.setText(resourceMap.getString("TestCashinDialog.closeButton.text", new Object[0])); // NOI18N

        this.textArea.setColumns(20);
        this.textArea.setFont(new Font("Monospaced", 0, 14)); // NOI18N
        this.textArea.setRows(5);
        this.textArea.setText(resourceMap.getString("TestCashinDialog.textArea.text", new Object[0])); // NOI18N
        // The scroll pane lets a long test log scroll instead of growing the window.
        this.jScrollPane1.setViewportView(this.textArea);

        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        // The log pane prefers 515 pixels of width and may grow without limit, while the button is
        // fixed at 281 pixels and centred under it.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(this.jScrollPane1, GroupLayout.DEFAULT_SIZE, 515, Short.MAX_VALUE)
                                .addComponent(this.closeButton, GroupLayout.PREFERRED_SIZE, 281, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap()));
        // Vertically the log pane starts at 233 pixels and takes all extra height, while the
        // button stays 35 pixels tall.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.jScrollPane1, GroupLayout.DEFAULT_SIZE, 233, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(this.closeButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap()));

        this.pack();
    }
    private JButton closeButton;
    private JScrollPane jScrollPane1;
    private JTextArea textArea;
}
