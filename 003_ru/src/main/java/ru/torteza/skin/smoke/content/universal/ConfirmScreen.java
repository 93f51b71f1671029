/*
 * Shows the values collected so far for confirmation, either as a single title/value pair or as a
 * table of input elements. The constructor resolves optional widgets from contentPanel and picks
 * the Next button: a "nextButton" in the content if one exists, else the navigation's own Next
 * button. init chooses which elements to show, picks the single-field or table layout, and fills
 * it while the root panel is hidden. setListener passes the screen listener to the Next, Prev and
 * Exit listeners.
 */
package ru.torteza.skin.smoke.content.universal;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JLabel;

import org.syvovio.gui.model.TableDataModel;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.Label;
import org.syvovio.gui.widgets.Panel;
import org.syvovio.gui.widgets.Table;

import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.listener.SimpleActionListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.smoke.utils.BannerPlacer;
import ru.torteza.skin.smoke.utils.SkinUiUtils;

public final class ConfirmScreen extends BaseScreen {
    private JLabel allInfoLabel;
    private JLabel oneFieldTitleLabel;
    private JLabel oneFieldValueLabel;
    private Panel oneFieldPanel;
    private Table attributesTable;
    /**
     * Table sizes are captured at construction so init can restore them after an earlier call set
     * a fixed size for an empty list.
     */
    private Dimension maxSize;
    private Dimension preferredSize;
    private SimpleActionListener nextListener = new SimpleActionListener("Next");
    private SimpleActionListener prevListener = new SimpleActionListener("Prev");
    private SimpleActionListener exitListener = new SimpleActionListener("Exit");

    public ConfirmScreen(String screenName) throws Exception {
        super(screenName, false);
        if (contentPanel != null) {
            if (allInfoLabel == null) {
                allInfoLabel = Label.findOptionComponentInParent("allInfoLabel", contentPanel);
            }
            if (headerButton == null) {
                headerButton = Button.findOptionComponentInParent("nextButton", contentPanel);
            }
            oneFieldPanel = Panel.findOptionWidgetInParent("oneFieldPanel", contentPanel);
            oneFieldTitleLabel = Label.findOptionComponentInParent("oneFieldTitleLabel", contentPanel);
            oneFieldValueLabel = Label.findOptionComponentInParent("oneFieldValueLabel", contentPanel);

            attributesTable = Table.findOptionWidgetInParent("attributesTable", contentPanel);
            if (attributesTable != null) {
                if (attributesTable.getProperty("maxsize") != null) {
                    this.maxSize = (Dimension) attributesTable.getProperty("maxsize");
                }
                this.preferredSize = attributesTable.getWidget().getPreferredSize();
            }
        }
        // The navigation Next is shown only when the content has no button of its own, so just one
        // Next appears.
        navigation.setNextVisible(headerButton == null);
        if (headerButton == null) {
            headerButton = navigation.getNextButton();
        }

        if (headerButton != null) {
            headerButton.setVisible(true);
            headerButton.addActionListener(nextListener);
        }
        navigation.setExitActionListener(exitListener, false);
        navigation.setBackActionListener(prevListener, false);
        updateButtons(null, nextListener);
    }

    @Override
    public final void init(ScreenDescription sd, ScreenInit init) throws InitException {
        super.init(sd, init);
        try {
            // Kept hidden until the layout is filled; an exception leaves it hidden and is
            // rethrown as InitException.
            rootPanel.getWidget().setVisible(false);
            BannerPlacer.placeBanner(imagePanel, init.getService(), menuRedirectListener, true, "CONFIRM", "TOP");
            updateButtons(sd, nextListener);
            SkinUiUtils.updateNextButton(headerButton, sd.getButtons());
            if (headerButton != null) {
                headerButton.setEnabled(true);
            }

            Collection<String> keys = null;
            ConfirmScreenDescription description = null;
            List<String> fields = null;
            if (sd instanceof ConfirmScreenDescription) {
                fields = (description = (ConfirmScreenDescription) sd).getFields();
            }

            // With no configured fields, every key of the screen data is a candidate, in the map's
            // own order.
            if (fields == null || fields.isEmpty()) {
                keys = init.getData().keySet();
            } else {
                keys = fields;
            }
            List<InputElement> ieList = new ArrayList<InputElement>();
            for (String key : keys) {
                boolean skip = false;
                Object obj;
                if (!((obj = init.getData().get(key)) instanceof InputElement)) {
                    skip = true;
                } else {
                    InputElement i;
                    // Elements whose own key starts with "#" are dropped only when flag bit 1 is
                    // set; other "#" elements are shown. Values that are not InputElement,
                    // including missing keys, are skipped.
                    if ((i = (InputElement) obj).getKey().startsWith("#")) {
                        if ((i.getFlags() & 1) != 0) {
                            skip = true;
                        }
                    }
                }

                if (!skip) {
                    ieList.add((InputElement) obj);
                }
            }

            // One element gives the single-field layout unless decor is "multiple"; two elements
            // that include an "sms-agree" one also give it, whatever the decor.
            boolean isSimpleConfirm = ieList.size() == 1 && !"multiple".equals(sd.getDecor());
            for (InputElement ie : ieList) {
                if (ie.getKey() != null && "sms-agree".equalsIgnoreCase(ie.getKey()) && ieList.size() == 2) {
                    isSimpleConfirm = true;
                    break;
                }
            }

            if (allInfoLabel != null) {
                allInfoLabel.repaint();
                allInfoLabel.revalidate();
            }

            if (isSimpleConfirm) {
                if (attributesTable != null && oneFieldPanel != null) {
                    attributesTable.getWidget().setVisible(false);
                    oneFieldPanel.getPanel().setVisible(true);
                }
                for (InputElement ie : ieList) {
                    // The "sms-agree" element is not shown; if several other elements pass, the
                    // last one's titles remain.
                    if (ie.getKey() != null && !"sms-agree".equalsIgnoreCase(ie.getKey())) {
                        SkinUiUtils.setHtmlTitle(oneFieldTitleLabel, ie.getKeyTitle());
                        SkinUiUtils.setHtmlTitle(oneFieldValueLabel, ie.getValueTitle());
                    }
                }
            } else {
                if (attributesTable != null) {
                    attributesTable.getWidget().setVisible(true);
                    if (oneFieldPanel != null) {
                        oneFieldPanel.getPanel().setVisible(false);
                    }
                    TableDataModel model = new TableDataModel();
                    // Sizes are restored on each call because the empty-list case below overwrites
                    // the preferred size.
                    if (this.preferredSize != null) {
                        attributesTable.getWidget().setPreferredSize(this.preferredSize);
                    }
                    if (this.maxSize != null) {
                        attributesTable.getWidget().setMaximumSize(maxSize);
                    }
                    if (ieList.isEmpty()) {
                        // Fixed scaled size used when there is nothing to list.
                        attributesTable.getWidget().setPreferredSize(new Dimension(Scaler.x(900), Scaler.y(250)));
                    }
                    attributesTable.setPrefferedTrackWidth(Scaler.x(30));
                    attributesTable.repaintVerticalScrollBar(0, 0);
                    // The LinkedHashSet keeps list order and drops any element equal to an earlier
                    // one.
                    model.addValueObjects(new LinkedHashSet<InputElement>(ieList));
                    attributesTable.setTableDataModel(model);
                }
            }
            rootPanel.getWidget().setVisible(true);
        } catch (Exception ex) {
            throw new InitException(ex);
        }
    }

    @Override
    public final void setListener(ScreenListener listener) {
        nextListener.setListener(listener);
        prevListener.setListener(listener);
        exitListener.setListener(listener);
    }

    @Override
    public final ActionNotifier getActionNotifier() {
        // This screen supplies no action notifier.
        return null;
    }
}
