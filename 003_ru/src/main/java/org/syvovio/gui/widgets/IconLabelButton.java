/*
 * A JButton whose visible content is a TableLayout JPanel holding an ImagePanel for the icon and a
 * JLabel for the text. The button itself is made transparent, borderless and unfocusable, so only
 * that panel shows. The icon, colour and border setters store values, and setSelected applies
 * them, choosing each selected variant when the button is selected and that variant is set.
 * Several overrides check for null fields because JButton's constructor calls overridable setters
 * before this class's fields are assigned.
 */
package org.syvovio.gui.widgets;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

import ru.torteza.gui.component.ImagePanel;

public class IconLabelButton extends JButton {
		
		private JPanel contentPanel;
		private ImagePanel iconPanel;
		private JLabel textlabel;
		/**
		 * clickbackground, selectedFontColor, selectedIcon and clickborder are the selected
		 * variants, while background, fontColor, icon and border are used otherwise.
		 */
		private Color clickbackground, background, fontColor, selectedFontColor;
		private String iconPosition, labelPosition;
		private Icon icon, selectedIcon;
		private Border clickborder, border;

		/**
		 * The default layout has one fill column and four rows: fill, fill, a 5-pixel gap and
		 * fill. The two strings place the icon and the label within it.
		 */
		public IconLabelButton() {
			this("0,0,0,1,","0,3,0,0,",
					new TableLayout(new double[]{-1},
							new double[]{-1,-1,5,-1}));
		}

		public IconLabelButton(String nIconPosition, String labelPosition, TableLayout baseLayout) {
			try {
				this.contentPanel = new JPanel();
				contentPanel.setLayout(baseLayout);
				this.iconPanel = new ImagePanel();
				this.textlabel = new JLabel();
				// The button gets a one-cell layout with the content panel stretched over the
				// whole cell.
				super.setLayout(
						new TableLayout(new double[]{-1},
							new double[]{-1}));
				super.add(contentPanel, "0,0,f,f");
				contentPanel.add(iconPanel, nIconPosition);
				contentPanel.add(textlabel, labelPosition);
				this.iconPosition = nIconPosition;
				this.labelPosition = labelPosition;
				super.setOpaque(false);
				super.setContentAreaFilled(false);
				super.setBorderPainted(false);
				super.setFocusPainted(false);
				super.setRolloverEnabled(false);
				super.setRequestFocusEnabled(false);
				super.setFocusable(false);
			} catch (Exception ex) {
				// A failure here is only logged, so the button may be left with only part of its
				// content.
				Logger.getLogger("gui").error("IconLabelButton", ex);
			}
		}

		public void setContentLayout(TableLayout lm) {
			this.contentPanel.setLayout(lm);
		}

		@Override
		public void setForeground(Color fg) {
			if (textlabel != null) textlabel.setForeground(fg);
			this.fontColor = fg;
		}

		public void setSelectedForeground(Color fg) {
			this.selectedFontColor = fg;
			
		}

		/**
		 * The label is removed, if present, and added back with the new TableLayout constraint
		 * string. A constraint TableLayout rejects is logged instead of thrown.
		 */
		public void setLabelPosition(String labelPosition) {
			try {
				if (Arrays.asList(contentPanel.getComponents()).contains(textlabel)) 
					contentPanel.remove(textlabel);
				this.labelPosition = labelPosition;
				contentPanel.add(textlabel, labelPosition);
				contentPanel.repaint();
			} catch (Exception ex) {
				Logger.getLogger("gui").error("IconLabelButton", ex);
			}
		}

		/**
		 * Same steps as setLabelPosition, for the icon panel. The new position is also stored, so
		 * updateIconPanel re-adds the icon there.
		 */
		public void setIconPosition(String nIconPosition) {
			try {
				if (Arrays.asList(contentPanel.getComponents()).contains(iconPanel)) 
					contentPanel.remove(iconPanel);
				this.iconPosition = nIconPosition;
				contentPanel.add(iconPanel, iconPosition);
				contentPanel.repaint();
			} catch (Exception ex) {
				Logger.getLogger("gui").error("IconLabelButton", ex);
			}
		}

		/**
		 * Only stored. The image appears the next time setSelected runs updateIconPanel.
		 */
		@Override
		public void setIcon(Icon icon) {
			this.icon = icon;
		}

		@Override
		public void setSelectedIcon(Icon nIcon){
			this.selectedIcon = nIcon;
		}

		/**
		 * The icon panel is taken out and added back at iconPosition, with its size fixed to the
		 * icon's width and height. Whether it returns depends on the icon field, not on nIcon. If
		 * icon is null, the panel is cleared down to the label alone. The content is hidden while
		 * it changes and shown again after revalidation.
		 */
		private void updateIconPanel(Icon nIcon){
			if (iconPanel != null) {
				iconPanel.setVisible(false);
				contentPanel.setVisible(false);
				contentPanel.remove(iconPanel);
				if (icon != null) {
					iconPanel.setOpaque(true);
					// The chosen icon must be an ImageIcon, or the cast fails.
					iconPanel.setImage(((ImageIcon)nIcon).getImage(), false);
					iconPanel.setSize(new Dimension(nIcon.getIconWidth(), nIcon.getIconHeight()));
					iconPanel.setPreferredSize(new Dimension(nIcon.getIconWidth(), nIcon.getIconHeight()));
					iconPanel.setMaximumSize(new Dimension(nIcon.getIconWidth(), nIcon.getIconHeight()));
					iconPanel.setMinimumSize(new Dimension(nIcon.getIconWidth(), nIcon.getIconHeight()));
					contentPanel.add(iconPanel, iconPosition);
					iconPanel.setVisible(true);	
				} else {
					if (textlabel != null && labelPosition != null) {
						contentPanel.removeAll();
						contentPanel.add(textlabel, labelPosition);
					}
				}
				contentPanel.revalidate();
				contentPanel.repaint();
				contentPanel.setVisible(true);
			}
		}

		@Override
		public void setText(String text) {
			if (textlabel != null) textlabel.setText(text);
		}

		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
		    textlabel.setEnabled(b);
		}
		
		@Override
		public void setOpaque(boolean b) {
			// Only the content panel's opacity changes. The constructor already made the button
			// itself non-opaque through super.
			if (contentPanel != null) contentPanel.setOpaque(b);
		}
		
		@Override
		public void setBorder(Border b) {
			// A border installed while JButton is still constructing is dropped, because
			// contentPanel does not exist yet. Later borders become the unselected border.
			if (contentPanel != null) {
				contentPanel.setBorder(b);
				border = b;
			}
		}

		public void setSelectedBorder(Border b) {
			this.clickborder = b;
		}

		@Override
		public void setFont(Font font) {
			super.setFont(font);
			if (textlabel != null) textlabel.setFont(font);
		}

		public void setClickbackground(Color bg) {
			this.clickbackground = bg;
		}

		/**
		 * The one value sets both the label's text position and its alignment.
		 */
		@Override
		public void setHorizontalTextPosition(int textPosition) {
			textlabel.setHorizontalTextPosition(textPosition);
			textlabel.setHorizontalAlignment(textPosition);
		}

		@Override
		public void setVerticalTextPosition(int textPosition) {
			textlabel.setVerticalTextPosition(textPosition);
			textlabel.setVerticalAlignment(textPosition);
		}
		
		@Override
		public void setSelected(boolean sel) {
			super.setSelected(sel);
			if (textlabel != null) {
				textlabel.setOpaque(false);
				textlabel.setForeground(
						sel && selectedFontColor != null ? 
								selectedFontColor : fontColor);
			}
			if (contentPanel != null) {
				contentPanel.setOpaque(true);
				contentPanel.setBackground(
						sel && clickbackground != null ?
							clickbackground : background);
				contentPanel.setBorder(
						sel && clickborder != null ?
							clickborder : border);
			}
			updateIconPanel(
					sel && selectedIcon != null ?
						selectedIcon : icon);
		}
	}
