/*
 * Static helpers for skin screens: enabling buttons from a screen description's button map,
 * fitting and aligning HTML text on labels and buttons, and swapping listeners. They also build
 * payout type entries from a bit mask, locate the banner panel and format lists of cash nominals.
 * The methods are independent of each other.
 */
package ru.torteza.skin.smoke.utils;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.syvovio.gui.Widget;
import org.syvovio.gui.widgets.Button;
import org.syvovio.gui.widgets.IconLabelButton;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.menu.MenuButtonHelper;
import ru.torteza.gui.screen.menu.TextFormatInfo;
import ru.torteza.gui.screen.popup.dialog.custom.CompleteInit;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.skin.smoke.locale.MessageBundles;

public final class SkinUiUtils {
    
    /**
     * Looks up a Next entry, falling back to its lowercase form in the bundle locale. Either way
     * the button ends up disabled, and only when no named entry exists is it also forced visible.
     */
    public static void updateNextButton(ClickButton next, Map<String, ButtonInit> buttons) {
        if (next != null) {
            boolean ok = false;
            if (buttons != null) {
                ButtonInit bi = buttons.get("Next");
                if (bi == null) {
                    bi = buttons.get("Next".toLowerCase(MessageBundles.getLocale()));
                }
                if (bi != null && bi.getName() != null) {
                    next.setEnabled(false);
                    ok = true;
                }
            }
            if (!ok) {
                next.setVisible(true);
                next.setEnabled(false);
            }
        }
    }

    /**
     * screenDesc must be non-null whenever button is. A missing map enables the button, a map
     * without the entry disables it, and otherwise the entry's enable flag decides.
     */
    public static void updateButtonState(ClickButton button,
                                          ScreenDescription screenDesc,
                                          String buttonName) {
        if (button != null) {
            Map<String, ButtonInit> buttons = screenDesc.getButtons();
            if (buttons != null) {
                ButtonInit bi = buttons.get(buttonName);
                if (bi == null) {
                    bi = buttons.get(buttonName.toLowerCase(MessageBundles.getLocale()));
                }
                if (bi == null) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(bi.isEnable());
                }
            } else {
                button.setEnabled(true);
            }
        }
    }

    /**
     * Removes every action listener first, so a null actionListener leaves the button with none.
     */
    public static void replaceActionListener(JButton button, ActionListener actionListener) {
        if (button == null) {
            return;
        }
        ActionListener[] allListeners = button.getActionListeners();
        for (ActionListener al : allListeners) {
            button.removeActionListener(al);
        }
        if (actionListener != null) {
            button.addActionListener(actionListener);
        }
    }

	/**
	 * With a positive maxWidth, MenuButtonHelper wraps the text using the metrics of f, or of the
	 * label's font when f is null. When f is given and the text needs more than three lines, the
	 * font shrinks by 2 points at most three times (20 to 18, 16, 14). The last size is set even
	 * if the text is still too long. A center alignment in the resulting HTML is then rewritten to
	 * follow the label's horizontal text position.
	 */
	public static void setWrappedLabelText(JLabel label, final String text0, int maxWidth, Font f) {
		String nText = text0;
        if (maxWidth > 0) {
            TextFormatInfo tif = MenuButtonHelper.formatText(label.getFontMetrics(f != null ? f : label.getFont()), text0, maxWidth);
            if (f != null) {
                for (int i = 0; i < 3 && tif.getLineCount() > 3; i++) {
                    f = f.deriveFont(f.getSize() - 2f);
                    tif = MenuButtonHelper.formatText(label.getFontMetrics(f), text0, maxWidth);
                }
                label.setFont(f);
            }
            nText = tif.getText();
        }
		if (nText.contains("align='center'")) {
			nText = nText.replace("align='center'", "align=" + htmlAlignOf(label.getHorizontalTextPosition()));
		}
		label.setText(nText);
	}

    /**
     * Same fitting as setWrappedLabelText, using the button's own font and its preferred width, or
     * its current width when the preferred width is not positive.
     */
    public static void setWrappedButtonText(JButton button, final String text0) {
        int maxWidth = button.getPreferredSize() == null || button.getPreferredSize() == null || button.getPreferredSize().width <=0 ?
            button.getSize().width : button.getPreferredSize().width;
        Font f = button.getFont();
        String nText = text0;
        if (maxWidth > 0) {
            TextFormatInfo tif = MenuButtonHelper.formatText(button.getFontMetrics(f != null ? f : button.getFont()), text0, maxWidth);
            if (f != null) {
                for (int i = 0; i < 3 && tif.getLineCount() > 3; i++) {
                    f = f.deriveFont(f.getSize() - 2f);
                    tif = MenuButtonHelper.formatText(button.getFontMetrics(f), text0, maxWidth);
                }
                button.setFont(f);
            }
            nText = tif.getText();
        }
        if (nText.contains("align='center'")) {
            nText = nText.replace("align='center'", "align=" + htmlAlignOf(button.getHorizontalTextPosition()));
        }
        button.setText(nText);
    }

	/**
	 * Returns the value with its quotes so it can be spliced straight after align=; any position
	 * other than RIGHT or LEFT gives center.
	 */
	private static String htmlAlignOf(int textPosittion) {
		String htmlTextAlign = "'center'";
		if (textPosittion == AbstractButton.RIGHT) {
			htmlTextAlign = "'right'";
		} else if (textPosittion == AbstractButton.LEFT) {
			htmlTextAlign = "'left'";
		}

		return htmlTextAlign;
	}

	/**
	 * Matches a substring of Class.toString, which is the word class followed by the full name, so
	 * either a simple or a full name matches. Only the first matching listener is removed.
	 */
	public static void removeMouseListenerByClass(IconLabelButton button, String clasz) {
		MouseListener cbl = null;
		for (MouseListener ml : button.getMouseListeners()) {
			if (ml.getClass().toString().contains(clasz)) {
				cbl = ml;
				break;
			}
		}
		if (cbl != null) {
			button.removeMouseListener(cbl);
		}
	}

    public static void setHtmlTitle(JLabel label, String title) {
        if (label == null) {
            return;
        }
        String nText = title;
        // Text already starting with html is left alone, and null is passed through to setText.
        // The prefix opens a paragraph aligned like the label's text position, without closing
        // tags.
        if (nText != null && !nText.startsWith("<html>")) {
            nText = "<html><p align=" + htmlAlignOf(label.getHorizontalTextPosition()) + ">" + nText;
        }
        label.setText(nText);
    }

    public static void deselectWidgets(Component[] cmps) {
        for (Component cmp : cmps) {
            if (cmp instanceof JButton) {
                JButton ib = (JButton) cmp;
                // Buttons created from widgets keep their Button under the widget client property;
                // buttons without it are skipped.
                Button bt = (Button) ib.getClientProperty("widget");
                if (bt != null) {
                    bt.setSelected(false);
                }
            }
        }
    }

    /**
     * Returns one map per set bit of the integer stored under cm in the init data, in the order
     * bit 1, 4, 8, 2. Each map has the keys title, icon, iconpress and type, where type holds the
     * bit as a short. For example, cm = 5 gives a pin entry then a cash entry, and a missing cm
     * yields an empty list.
     */
    public static List<LinkedHashMap<String, Object>> buildPayoutTypes(CompleteInit init) {
        List<LinkedHashMap<String, Object>> titleIconsMapList = new LinkedList<>();
        LinkedHashMap<String, Object> titleIconsMap = new LinkedHashMap<>();
        Integer cm;
        if ((cm = (Integer) init.getData().get("cm")) != null) {
            if ((cm & 1) > 0) {
                titleIconsMap.put("title", MessageBundles.getMessage("Screen.selectpayouttype.type.pin.title"));
                titleIconsMap.put("icon", "icon/changetype/pin_type.png");
                titleIconsMap.put("iconpress", "icon/changetype/pin_type_press.png");
                titleIconsMap.put("type", (short) 1);
                titleIconsMapList.add(titleIconsMap);
            }
            // A fresh map is needed before each check so entries already added are not
            // overwritten.
            titleIconsMap = new LinkedHashMap<>();
            if ((cm & 4) > 0) {
                titleIconsMap.put("title", MessageBundles.getMessage("Screen.selectpayouttype.type.cash.title"));
                titleIconsMap.put("icon", "icon/changetype/cash_type.png");
                titleIconsMap.put("iconpress", "icon/changetype/cash_type_press.png");
                titleIconsMap.put("type", (short) 4);
                titleIconsMapList.add(titleIconsMap);
            }
            titleIconsMap = new LinkedHashMap<>();
            if ((cm & 8) > 0) {
                titleIconsMap.put("title", MessageBundles.getMessage("Screen.selectpayouttype.type.mobile.title"));
                titleIconsMap.put("icon", "icon/changetype/mobile_type.png");
                titleIconsMap.put("iconpress", "icon/changetype/mobile_type_press.png");
                titleIconsMap.put("type", (short) 8);
                titleIconsMapList.add(titleIconsMap);
            }
            titleIconsMap = new LinkedHashMap<>();
            if ((cm & 2) > 0) {
                titleIconsMap.put("title", MessageBundles.getMessage("Screen.selectpayouttype.type.service.title"));
                titleIconsMap.put("icon", "icon/changetype/service_type.png");
                titleIconsMap.put("iconpress", "icon/changetype/service_type_press.png");
                titleIconsMap.put("type", (short) 2);
                titleIconsMapList.add(titleIconsMap);
            }
        }
       return titleIconsMapList;
    }

    public static ImagePanel findBannerPanel(Panel topWidgetPanel) {
        ImagePanel bannerPanel = null;
        Panel bannerWidget = Panel.findOptionWidgetInParent("bannerPanel", topWidgetPanel);
        if (bannerWidget != null && bannerWidget.getPanel() instanceof ImagePanel) {
            bannerPanel = (ImagePanel) bannerWidget.getPanel();
            // Stores the widget on the panel so later code can reach it from the Swing component.
            bannerPanel.putClientProperty("widget", bannerWidget);
        }
        return bannerPanel;
    }

    /**
     * Joins the formatted nominal of each unit with commas, in the set's iteration order. After
     * the last value it appends the final space-separated word of that value's full formatted sum
     * if the word is not all digits, so a non-numeric suffix is written once rather than after
     * every value. An empty set gives an empty string.
     */
    public static String formatCashUnits(Set<CashUnit> unitsSet) {
        List<CashUnit> cugList = new LinkedList<>(unitsSet);
        StringBuilder builder = new StringBuilder();
        String resultString = "";

        if (!cugList.isEmpty()) {
            for (CashUnit cug : cugList) {
                if (!builder.toString().isEmpty()) {
                    builder.append(", ");
                }
                builder.append(TextFormatter.formatBasicSum(cug.getNominal()));

                if (cugList.indexOf(cug) == (cugList.size() - 1) && cug.getNominal().toString() != null) {
                    String[] str = TextFormatter.formatSum(cug.getNominal()).split(" ");
                    if (str.length > 1 && !str[str.length-1].matches("^[0-9]*$")) {
                        builder.append(" ");
                        builder.append(str[str.length-1]);
                    }
                }
            }
            resultString = builder.toString();
        }
        return resultString;
    }

    /**
     * Hides or shows the underlying component, and does nothing when the widget or its component
     * is null.
     */
    public static void setWidgetVisible(Widget w, boolean visible) {
        if (w != null && w.getWidget() != null) {
            w.getWidget().setVisible(visible);
        }
    }
}
