/*
 * Wraps a JTable in a JScrollPane and drives it from a TableDataModel through an adapter and a
 * TableSorter, drawing cells and headers with Panel and Label widgets styled from property maps
 * that setProperty fills. The table's selection is mirrored into the widget's MapDataModel as
 * model row indices under indexKey and as TableRow objects under valueKey, and changes to those
 * keys are applied back to the table. The sendEvents and processEvents flags are cleared while one
 * direction writes, so the other direction does not echo it back. Columns (keys, labels, sizes)
 * must be set up before initModelFromData or setTableDataModel, because every lookup goes from a
 * view column index to a key. setMessage can swap in a one-cell model with no header in place of
 * the data.
 */
package org.syvovio.gui.widgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;
import org.syvovio.gui.GUIException;
import org.syvovio.gui.Widget;
import org.syvovio.gui.XMLGuiConfig;
import org.syvovio.gui.model.MapChangeEvent;
import org.syvovio.gui.model.MapDataModel;
import org.syvovio.gui.model.ModelChangeEvent;
import org.syvovio.gui.model.ModelChangeListener;
import org.syvovio.gui.model.TableChangeEvent;
import org.syvovio.gui.model.TableDataModel;
import org.syvovio.gui.model.TableRow;
import org.syvovio.gui.table.TableSorter;
import org.syvovio.gui.util.ColorFactory;

import ru.torteza.gui.screen.menu.MenuButtonHelper;
import ru.torteza.gui.utils.Scaler;

public class Table extends Widget {

	/**
	 * Key of the extra column that setCheckBoxSlectionVisible appends. When row selection is
	 * allowed, getCellRenderer draws this column with the row's checkbox renderer.
	 */
	public static String selectedRowCheckBoxKeyColumn = "checkboxkey";

	private JTable table = null;
	private JScrollPane scrollPane = null;
	private KsScrollBarUI scrollPaneUI;
	private TableSorter sorter = null;
	private TableModel messageModel = null;
	private TableDataModel tableDataModel = null;

	/**
	 * While false, the selection listener does not write the selection into the data model. It is
	 * cleared whenever this class changes the table itself.
	 */
	private boolean sendEvents = true;
	/**
	 * While false, modelChanged ignores events. It is cleared while this class writes selection
	 * keys, so its own writes do not come back in as changes.
	 */
	private boolean processEvents = true;
	/**
	 * Passed unchanged to every TableRow.getRenderer call.
	 */
	private boolean preferedColumn = false;

	/**
	 * columnKeys, columnLabels and columnSizes are parallel lists, indexed by view column. The
	 * adapter and the renderers turn a column index into a key through columnKeys.
	 */
	private ArrayList<String> columnKeys = null;
	private ArrayList<String> columnLabels = null;
	/**
	 * Each entry is a Double or null. relaodWidths reads a value of 1 or less as a fraction of the
	 * table width, a value above 1 as an absolute width, and skips null.
	 */
	private ArrayList columnSizes = null;
	/**
	 * Read by view row. An entry equal to column + 1 marks that cell for the renderer, so an entry
	 * of 3 flags column 2.
	 */
	private Integer[] maxColumnIndexes = null;
	/**
	 * When set, it must have an entry for every column in columnKeys; otherwise every column
	 * reports Object.
	 */
	private Class[] columnClasses = null;

	/**
	 * Keys in the MapDataModel. indexKey holds int[] model row indices and valueKey holds
	 * TableRow[] for the current selection.
	 */
	private String indexKey = null;
	private String valueKey = null;
	/**
	 * When non-null, MessageModel shows this text and cell renderers fall through to the JTable
	 * defaults.
	 */
	private String message = null;

	private JTableHeader tableHeader = null;

	/**
	 * Header styling per column key, with the entry "all" used as the fallback.
	 */
	private Map<String, Map<String, Object>> headerProperties = new HashMap<String, Map<String, Object>>();
	/**
	 * Cell styling per column key, with the entry "all" as the fallback. Its "all" entry also
	 * supplies the checkbox background.
	 */
	private Map<String, Map<String, Object>> cellProperties = new HashMap<String, Map<String, Object>>();
	/**
	 * Styling used in place of cellProperties for cells in selected rows.
	 */
	private Map<String, Map<String, Object>> cellSelectedProperties = new HashMap<String, Map<String, Object>>();
	private Map<String, Object> checkBoxProperties = new HashMap<String, Object>();
	/**
	 * Header panels are cached under the key "row_col" so they are reused across repaints. reload
	 * clears all three caches.
	 */
	private Map<String, Panel> panelHeaderCache = new HashMap<String, Panel>();
	private Map<String, Panel> panelCache = new HashMap<String, Panel>();
	private Map<String, Panel> panelCheckBoxCache = new HashMap<String, Panel>();
	private boolean checkBoxSelectionVisible = false;
	private Border rowBorder = null;
	private Border rowSelectedBorder = null;
	private Border headerBorder = null;
	private int checkBoxColumnWidth = 50;
	/**
	 * Reset each time a model is installed. The next doLayout with a non-zero width then reapplies
	 * column widths.
	 */
	private boolean columnWidthIsUpdated = false;

	/**
	 * Scrolls the vertical bar back to the top, passes the point to the scrollbar UI's
	 * updateButtons and repaints the scroll pane.
	 */
	public void repaintVerticalScrollBar(int x, int y) {
		((JScrollPane) getWidget()).getVerticalScrollBar().setValue(0);
		((KsScrollBarUI) ((JScrollPane) getWidget()).getVerticalScrollBar()
				.getUI()).updateButtons(x, y);
		this.getWidget().repaint();
	}

	/**
	 * Changes only the width of the vertical scrollbar and keeps its current preferred height.
	 */
	public void setPrefferedTrackWidth(int nWidth) {
		Dimension oldSize = ((JScrollPane) getWidget()).getVerticalScrollBar()
				.getPreferredSize();
		((JScrollPane) getWidget()).getVerticalScrollBar().setPreferredSize(
				new Dimension(nWidth, oldSize.height));
	}

	/**
	 * Returns the raw value that setProperty stored, before that method handled it.
	 */
	public Object getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * One cell with a blank header, whose value is read live from the message field. setMessage
	 * installs it.
	 */
	private class MessageModel extends AbstractTableModel {

		private static final long serialVersionUID = -6115590710259488665L;

		public int getColumnCount() {
			return 1;
		}

		public int getRowCount() {
			return 1;
		}

		@Override
		public String getColumnName(int column) {
			return "";
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			return message;
		}
	}

	/**
	 * Wraps a Widget as a Swing renderer. It styles the widget's real component when that
	 * component is a JLabel and returns it.
	 */
	private class CustomCellRenderer implements TableCellRenderer {

		private Widget widget;

		public CustomCellRenderer(Widget widget) {
			this.widget = widget;
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			try {
				Component component = widget.getRealWidget();
				if (component instanceof JLabel) {
					JLabel label = (JLabel) component;
					label.setHorizontalAlignment(SwingConstants.CENTER);
					// Only the last row gets a one-pixel bottom line in the grid colour.
					// Horizontal grid lines are turned off in the constructor, so this line closes
					// the table's bottom edge.
					if (table.getRowCount() - 1 == row) {
						label.setBorder(BorderFactory.createMatteBorder(0, 0,
								1, 0, table.getGridColor()));
					} else {
						label.setBorder(BorderFactory.createMatteBorder(0, 0,
								0, 0, table.getGridColor()));
					}
					// The cast requires a String value. Any other type throws, and the error is
					// rethrown as a RuntimeException.
					label.setText((String) value);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return widget.getRealWidget();
		}
	}

	/**
	 * Presents a TableDataModel as a Swing TableModel. Column count, names and keys come from this
	 * Table's columnKeys and columnLabels, not from the data model. The constructor registers the
	 * adapter as a listener on the model, so each setTableDataModel call adds one more listener.
	 */
	private class TableDataModelAdapter implements TableModel,
			ModelChangeListener {

		private TableDataModel model;
		private ArrayList<TableModelListener> listeners;

		public TableDataModelAdapter(TableDataModel model) {
			this.model = model;
			model.addModelChangeListener(this);
			this.listeners = new ArrayList<TableModelListener>();
		}

		public int getColumnCount() {
			return columnKeys.size();
		}

		public int getRowCount() {
			return model.getRowCount();
		}

		/**
		 * The row is a model row, because the sorter above maps view rows before calling in. The
		 * column is turned into a key through columnKeys.
		 */
		public Object getValueAt(int row, int column) {
			return model.getValue(row, columnKeys.get(column));
		}

		/**
		 * TableModel.setValueAt cannot throw checked exceptions, so a GUIException is wrapped.
		 */
		public void setValueAt(Object value, int row, int column) {
			try {
				model.setValue(row, columnKeys.get(column), value);
			} catch (GUIException e) {
				throw new RuntimeException(e);
			}
		}

		public boolean isCellEditable(int row, int column) {
			return model.isEditable(row, columnKeys.get(column));
		}

		public Class getColumnClass(int column) {
			if (columnClasses != null) {
				return columnClasses[column];
			}
			return Object.class;
		}

		public String getColumnName(int column) {
			return columnLabels.get(column);
		}

		public void addTableModelListener(TableModelListener listener) {
			listeners.add(listener);
		}

		public void removeTableModelListener(TableModelListener listener) {
			listeners.remove(listener);
		}

		/**
		 * Assumes every event is a TableChangeEvent. A key not found in columnKeys gives indexOf
		 * -1, which equals TableModelEvent.ALL_COLUMNS, so the whole row range is marked changed.
		 * Both flags are cleared while listeners such as the sorter and JTable react, so their
		 * selection resets are not written back. synchronizeDataModel then stores the resulting
		 * selection once.
		 */
		public void modelChanged(ModelChangeEvent e) {
			if (message == null) {

				TableChangeEvent tce = (TableChangeEvent) e;
				TableModelEvent event = new TableModelEvent(this, tce
						.getFirstIndex(), tce.getLastIndex(), columnKeys
						.indexOf(tce.getKey()), tce.getType());

				try {
					sendEvents = false;
					processEvents = false;
					for (Object listenerItem : listeners) {
						TableModelListener listener = (TableModelListener) listenerItem;
						listener.tableChanged(event);
					}
					synchronizeDataModel();
				} catch (GUIException ex) {
					throw new RuntimeException(ex);
				} finally {
					sendEvents = true;
					processEvents = true;
				}
			}
		}
	}

	/**
	 * Appends the checkbox column key only if it is missing. Turning the flag off does not remove
	 * the column. Call it before initModelFromData so the column exists when header renderers are
	 * installed.
	 */
	public void setCheckBoxSlectionVisible(boolean nCheckBoxSlectionVisible) {
		this.checkBoxSelectionVisible = nCheckBoxSlectionVisible;
		if (this.checkBoxSelectionVisible) {
			if (!this.columnKeys.contains(selectedRowCheckBoxKeyColumn)) {
				this.columnKeys.add(selectedRowCheckBoxKeyColumn);
			}
			if (!this.columnLabels.contains(selectedRowCheckBoxKeyColumn)) {
				this.columnLabels.add("");
			}
		}
	}

	/**
	 * Trims a row or header border per column so that adjacent cells draw one box. Top and bottom
	 * insets are kept, the left inset only on column 0 and the right inset only on the last
	 * column. For example, a matte border with insets 1,2,1,2 gives 1,2,1,0 for column 0, 1,0,1,0
	 * in the middle and 1,0,1,2 on the last column. Column 0 is tested first, so a table with one
	 * column keeps only the left side. Borders that are neither matte nor empty are returned
	 * unchanged.
	 */
	private Border createBorderForRowColumn(int column, Border oldBorder) {
		if (oldBorder instanceof MatteBorder) {
			MatteBorder mBorder = (MatteBorder) oldBorder;
			if (column == 0) {
				return BorderFactory.createMatteBorder(mBorder
						.getBorderInsets().top, mBorder.getBorderInsets().left,
						mBorder.getBorderInsets().bottom, 0, mBorder
								.getMatteColor());
			} else if (column == (this.table.getColumnCount() - 1)) {
				if (this.table.getRowSelectionAllowed()
						&& this.checkBoxSelectionVisible
						&& column == (this.table.getColumnCount() - 1)) {
					return BorderFactory
							.createMatteBorder(
									mBorder.getBorderInsets().top,
									0,
									mBorder.getBorderInsets().bottom,
									mBorder.getBorderInsets().right,
									mBorder.getMatteColor());
				} else {
					return BorderFactory.createMatteBorder(mBorder
							.getBorderInsets().top, 0,
							mBorder.getBorderInsets().bottom, mBorder
									.getBorderInsets().right,
							mBorder.getMatteColor());
				}
			} else {
				return BorderFactory.createMatteBorder(mBorder
						.getBorderInsets().top, 0,
						mBorder.getBorderInsets().bottom, 0, mBorder
								.getMatteColor());
			}
		} else if (oldBorder instanceof EmptyBorder) {
			EmptyBorder mBorder = (EmptyBorder) oldBorder;
			if (column == 0) {
				return BorderFactory.createEmptyBorder(mBorder
						.getBorderInsets().top, mBorder.getBorderInsets().left,
						mBorder.getBorderInsets().bottom, 0);
			} else if (column == (this.table.getColumnCount() - 1)) {
				if (this.table.getRowSelectionAllowed()
						&& this.checkBoxSelectionVisible
						&& column == (this.table.getColumnCount() - 1)) {
					return BorderFactory.createEmptyBorder(mBorder
							.getBorderInsets().top, 0, mBorder
							.getBorderInsets().bottom, mBorder
							.getBorderInsets().right);
				} else {
					return BorderFactory.createEmptyBorder(mBorder
							.getBorderInsets().top, 0,
							mBorder.getBorderInsets().bottom, mBorder
									.getBorderInsets().right);
				}
			} else {
				return BorderFactory.createEmptyBorder(mBorder
						.getBorderInsets().top, 0,
						mBorder.getBorderInsets().bottom, 0);
			}
		} else {
			return oldBorder;
		}
	}

	/**
	 * Header renderer that builds a Panel holding one Label per header cell, or reuses it from
	 * panelHeaderCache. The text is fitted to the column through MenuButtonHelper.
	 */
	private class HeaderRenderer extends JComponent implements TableCellRenderer {

		Table table;

		public HeaderRenderer(Table nTable) {
			super();
			table = nTable;
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int col) {
			try {
			
			String key = columnKeys.get(col);
			// Uses the column's own header map when it is non-empty, and otherwise the "all" map.
			Map<String, Object> rowProperties = (headerProperties.get(key) != null && !headerProperties
					.get(key).isEmpty()) ? headerProperties.get(key)
					: headerProperties.get("all");
			Panel panel = panelHeaderCache.get(row + "_" + col);
            Label label;
            if (panel == null) {
                // The field table is the Table widget and becomes the panel's parent. Inside this
                // method, the parameter table is the JTable.
                panel = new Panel(this.table, key);
                panelHeaderCache.put(row + "_" + col, panel);
                label = new Label(panel, key + "label");
                label.finalizeConstruction();
                panel.addChild(label, null);
            } else {
                label = (Label) panel.getChildWidgetByName(key + "label");
            }
            // Default line limit of 4. The property "lineCount" overrides it and is not passed to
            // the label.
            Integer count = 4;
            if (rowProperties != null) {
                for (String str : rowProperties.keySet()) {
                    if ("lineCount".equals(str)) {
                        count = (Integer) rowProperties.get(str);
                    } else {
                        label.setProperty(str, rowProperties.get(str));
                    }
                }
            }
            String text = null;
            if (value instanceof String) {
                text = (String) value;
            }
            label.setProperty("text", text);
            JLabel labelRW = (JLabel) label.getRealWidget();
            // Fits the text to 95% of the column width and to the JTable body row height, not the
            // header height. For example, a 200-pixel column gives a limit of 190.
            MenuButtonHelper.setTextOnLabel(labelRW, text,
                    (int) (table.getColumnModel().getColumn(col).getWidth() * 0.95),
                    table.getRowHeight(),
                    labelRW.getFont(), count, label.getProperties().containsKey("contentHAlignment") ? (String) label.getProperty("contentHAlignment") : null);
            // Text that is not already HTML is wrapped in an HTML paragraph, so the JLabel renders
            // it as HTML.
            if (!labelRW.getText().contains("<html>")) {
                labelRW.setText("<html><p style='vertical-align = 'center'; " +
                        "align='left';" +
                        "'>" + labelRW.getText());
            }
            if (headerBorder != null) {
                Border nBorder = createBorderForRowColumn(col, headerBorder);
                panel.setProperty("border", nBorder);
            }
            // The panel, the header and the column-header viewport are made transparent on every
            // render, so the semi-transparent header background shows through.
            panel.setProperty("opaque", false);
            ((JPanel) panel.getWidget()).setOpaque(false);
            scrollPane.getColumnHeader().setOpaque(false);
            return panel.getWidget();
            }catch (Exception ex) {
            	Logger.getLogger("gui").warn(ex, ex);
            	return new JPanel();
            }
        }

	}

	/**
	 * Builds the JTable subclass, header, sorter, message model and scroll pane. Any exception
	 * during setup is logged and not thrown, so the constructor returns even if setup stopped part
	 * way.
	 */
	@SuppressWarnings("serial")
	public Table(Widget parent, String name) throws GUIException {
		super(parent, name);
		try {
		this.table = new JTable() {

			// Column widths are applied once the table has a real width.
			public void doLayout() {
				// Widths are reapplied after each new model, but only once, at the first layout
				// where the JTable reports a width above zero.
				if (!columnWidthIsUpdated) {
					if (table.getWidth() > 0) {
						relaodWidths();
						columnWidthIsUpdated = true;
					}
				}
				super.doLayout();
			}

			// Maps the view row to a model row through the sorter. If the row declares a custom
			// renderer for this column, it picks the normal or selected property map (column
			// entry, then "all"), adds a trimmed border, and asks the row for a checkbox or normal
			// renderer widget. Otherwise it uses the default renderer for the value's runtime
			// class, and finally the JTable default.
			public TableCellRenderer getCellRenderer(int row, int column) {
				if (message == null) {
					int sortedRow = sorter.getRowForSortedRow(row);
					try {

						TableRow tableRow = tableDataModel
								.getTableRow(sortedRow);
						String key = columnKeys.get(column);

						if (tableRow.hasCustomRenderer(key)) {

							boolean isSelectedRow = isCellSelected(row, column);

							Map<String, Object> rowProperties = (cellProperties
									.get(key) != null) ? cellProperties.get(key)
									: cellProperties.get("all");
							if (isSelectedRow) {
								rowProperties = (cellSelectedProperties.get(key) != null) ? cellSelectedProperties
										.get(key)
										: cellSelectedProperties.get("all");
							}
							Object value = getValueAt(row, column);
							Widget renderer = null;
							Border nBorder = null;
							if(isSelectedRow && rowSelectedBorder != null){
								nBorder = createBorderForRowColumn(column, rowSelectedBorder);
							}else if(rowBorder != null){
								nBorder = createBorderForRowColumn(column, rowBorder);
							}
							// The checkbox properties are copied for each cell, so the border and
							// background added here do not stay in checkBoxProperties.
							Map<String, Object> localCheckBoxProperties = new HashMap<String, Object>(checkBoxProperties);
							if(nBorder!=null){										
								// When the checkbox column is shown, the last column is treated as
								// the checkbox column and its border goes into the checkbox
								// properties instead of the cell properties.
								if (table.getRowSelectionAllowed()
										&& checkBoxSelectionVisible
										&& column == (table.getColumnCount() - 1)) {
									localCheckBoxProperties.put("border", nBorder);
								} else {
									if (rowProperties == null) {
										rowProperties = new HashMap<String, Object>();
									}
									rowProperties.put("border", nBorder);
								}
							}
							// The checkbox renderer is used for the checkbox column when row
							// selection is allowed, and for any Boolean value in any column.
							if ((table.getRowSelectionAllowed()
									&& checkBoxSelectionVisible && selectedRowCheckBoxKeyColumn
									.equals(key))
									|| value instanceof Boolean) {
								// Without an explicit checkbox background, it copies the "all"
								// background of cellProperties or cellSelectedProperties. That
								// "all" map must already exist; otherwise the lookup throws and
								// the error is rethrown below.
								if(!checkBoxProperties.containsKey("background")){									
									if(!isSelectedRow){
										localCheckBoxProperties.put("background", cellProperties
											.get("all").get("background"));
									}else{
										localCheckBoxProperties.put("background", cellSelectedProperties
												.get("all").get("background"));
									}
									localCheckBoxProperties.put("opaque", Boolean.TRUE);
								}
								renderer = tableRow
										.getCheckBoxRenderer(
												Table.this,isSelectedRow, isSelectedRow, hasFocus(),
												row, column, localCheckBoxProperties,
												key, panelCheckBoxCache);
							} else {
								boolean maxColumnIndexIs = (maxColumnIndexes != null
										&& maxColumnIndexes.length > row
										&& maxColumnIndexes[row] != null && maxColumnIndexes[row]
										.intValue() == column + 1);
								renderer = tableRow.getRenderer(Table.this, value,
										row, column, rowProperties, key,
										maxColumnIndexIs, preferedColumn, panelCache);
							}
							if (renderer != null) {
								return new CustomCellRenderer(renderer);
							}
						}
					} catch (Exception ex) {
						Logger.getLogger("gui")
								.warn(ex, ex);
						throw new RuntimeException(ex);
					}
					Object object;
					// Cells without a custom renderer use the JTable default renderer for the
					// value's class, for example the number renderer for an Integer. Null values
					// fall through to the column's renderer.
					if (tableDataModel != null
							&& (object = tableDataModel.getValue(sortedRow,
									columnKeys.get(column))) != null) {
						return getDefaultRenderer(object.getClass());
					}
				}
				return super.getCellRenderer(row, column);
			}
		};
		// The header is kept in a field so setMessage can restore it after removing it.
		this.tableHeader = table.getTableHeader();
		this.tableHeader.setReorderingAllowed(false);
		this.tableHeader.setResizingAllowed(false);
		this.tableHeader.setOpaque(false);
		this.tableHeader.setEnabled(false);
		this.table.setOpaque(false);
		 // The header is black with 0.6 alpha and white text.
		 this.table.getTableHeader().setBackground(new Color(0, 0, 0, 0.6f));
		 this.table.getTableHeader().setForeground(Color.white);
		this.sorter = new TableSorter();
		this.messageModel = new MessageModel();
		this.scrollPane = new JScrollPane(table);
		this.scrollPaneUI = new KsScrollBarUI();
		this.scrollPane.getHorizontalScrollBar().setUI(this.scrollPaneUI);
		this.scrollPane.getVerticalScrollBar().setUI(scrollPaneUI);
		this.scrollPane.setOpaque(false);
		this.scrollPane.getViewport().setOpaque(false);
		// These lists must exist before setColumns, setProperty or setCheckBoxSlectionVisible
		// runs, since those methods change them in place.
		columnKeys = new ArrayList<String>();
		columnLabels = new ArrayList<String>();
		columnSizes = new ArrayList<Double>();
		// With no grid lines, margins or spacing, the only lines drawn are the borders that the
		// renderers apply.
		this.table.setShowVerticalLines(false);
		this.table.setShowHorizontalLines(false);
		this.table.setBorder(BorderFactory.createEmptyBorder());
		this.table.setRowMargin(0);
		this.table.getColumnModel().setColumnMargin(0);
		this.table.setIntercellSpacing(new Dimension(0, 0));
		this.table.setRequestFocusEnabled(false);
		this.table.setFocusable(false);

		// The column selection model never reports a lead index, so no cell is treated as the lead
		// cell.
		this.table.getColumnModel().setSelectionModel(
				new DefaultListSelectionModel() {
					public int getLeadSelectionIndex() {
						return -1;
					}
				});
		this.scrollPane.setBorder(BorderFactory.createEmptyBorder());
		this.scrollPane
				.setViewportBorder(BorderFactory.createEmptyBorder());
		// Writes the selection into the data model only after a selection change has finished
		// adjusting, and only while sendEvents is set.
		this.table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						try {
							if (sendEvents) {
								if (!e.getValueIsAdjusting()) {
									synchronizeDataModel();
								}
							}
						} catch (GUIException ex) {
							throw new RuntimeException(ex);
						}
					}
				});
		// Only one row can be selected. Row selection stays off until setSelectionEnable(true).
		this.table
				.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.table.setRowSelectionAllowed(false);
		this.table.setColumnSelectionAllowed(false);
		}catch (Exception ex) {
			Logger.getLogger("gui").error(ex, ex);
		}
	}

	/**
	 * Replaces all three column lists in the map's iteration order. A key with no width gets null,
	 * which relaodWidths leaves untouched. Width values must be Double.
	 */
	public void setColumns(LinkedHashMap<String, String> columns,
			Map<String, Object> columnWidths) {
		columnKeys.clear();
		columnLabels.clear();
		columnSizes.clear();
		for (String key : columns.keySet()) {
			columnKeys.add(key);
			columnLabels.add(columns.get(key));
			columnSizes.add(columnWidths.get(key));
		}
	}

	/**
	 * Refills sizes in the iteration order of columnWidths, not by key. The map's order must
	 * therefore match columnKeys, as a LinkedHashMap built in the same order does.
	 */
	public void setColumnWidths(Map<String, Object> columnWidths) {
		try {
			columnSizes.clear();
			for (String key : columnWidths.keySet()) {
				columnSizes.add(columnWidths.get(key));
			}
		} catch (Exception ex) {
			Logger.getLogger("gui").info(ex,
					ex);
		}
	}

	public void setSelectionEnable(boolean b) {
		this.table.setRowSelectionAllowed(b);
	}

	/**
	 * A non-null message removes the header and shows the one-cell model. Passing null puts back
	 * the saved header and the sorter.
	 */
	public void setMessage(String message) {
		this.message = message;
		if (message == null) {
			this.table.setTableHeader(this.tableHeader);
			this.table.setModel(this.sorter);
		} else {
			this.table.setTableHeader(null);
			this.table.setModel(this.messageModel);
		}
	}

	/**
	 * Stores the current selection. View rows are first mapped to model rows through the sorter,
	 * so a sorted view row 0 that is model row 5 is stored as [5]. Without a data model it does
	 * nothing, and each key is written only if it is configured.
	 */
	private void synchronizeDataModel() throws GUIException {
		MapDataModel model = getDataModel();
		if (model == null) {
			return;
		}
		if (indexKey != null) {
			int[] indices = table.getSelectedRows();
			for (int i = 0; i < indices.length; i++) {
				indices[i] = sorter.getRowForSortedRow(indices[i]);
			}
			model.setValue(this, indexKey, indices);
		}
		if (valueKey != null) {
			int[] indices = table.getSelectedRows();
			TableRow[] rows = new TableRow[indices.length];
			for (int i = 0; i < indices.length; i++) {
				rows[i] = tableDataModel.getTableRow(sorter
						.getRowForSortedRow(indices[i]));
			}
			model.setValue(this, valueKey, rows);
		}
	}

	/**
	 * Ends any cell edit in progress before the model under it is replaced.
	 */
	public void stopEditors() {
		this.table.editingStopped(null);
	}

	/**
	 * Installs a new data model. A fresh adapter is wrapped in the sorter and set on the JTable
	 * while sendEvents is off, so the selection cleared by the model swap is not written back as
	 * empty. The closing modelChanged call has this widget as its source, so it runs reload, which
	 * applies the stored selection to the new rows.
	 */
	public void setTableDataModel(TableDataModel tableDataModel)
			throws GUIException {
		columnWidthIsUpdated = false;
		ModelChangeEvent event = new ModelChangeEvent(this, tableDataModel);
		this.tableDataModel = tableDataModel;
		try {
			sendEvents = false;
			stopEditors();
			TableDataModelAdapter adapter = new TableDataModelAdapter(
					tableDataModel);
			this.sorter.setModel(adapter);
			this.table.setModel(this.sorter);
		} finally {
			this.sendEvents = true;
		}
		modelChanged(event);
	}
	
	 /**
	  * Turns a set of maps into a TableDataModel with one row map per item, keyed by column key. A
	  * column label containing '#' is a template: each #k# is replaced by the item's value for k,
	  * so the label "#a# #b#" with a=1 and b=2 gives "1 2", and placeholders without a non-null
	  * value stay as written. Any other label names the item key whose value is copied. Items that
	  * are not maps are skipped, and maps that yield nothing are dropped.
	  */
	 public void initModelFromData(Set modelSet) {
	        try{
	        	columnWidthIsUpdated = false;
	            if (modelSet == null || modelSet.isEmpty()) {
	                return;
	            }
	            TableDataModel model = new TableDataModel();
	            Set<Map<String, Object>> nSet = new LinkedHashSet<Map<String, Object>>();
	            for (Object modelItem : modelSet) {
	                Object mapObject;
	                if ((mapObject = modelItem) instanceof Map) {
	                    Map<String, Object> valueKeys = (Map<String, Object>) mapObject;
	                    Map<String, Object> nMap = new HashMap<String, Object>();
	                    for (Object columnKeyItem : columnKeys) {
	                        Object keyObject;
	                        if ((keyObject = columnKeyItem) instanceof String) {
	                            String key = (String) keyObject;
	                            if (columnLabels.get(columnKeys.indexOf(key)) instanceof String) {
	                                String valueFormate;
	                                if ((valueFormate = columnLabels.get(columnKeys.indexOf(key))).contains("#")) {
	                                    String resStrValue = valueFormate;
	                                    for (String vKey : valueKeys.keySet()) {
	                                        Object value;
	                                        if ((value = valueKeys.get(vKey)) != null) {
	                                            String replacedKey = "#" + vKey + "#";
	                                            if (value instanceof String) {
	                                                resStrValue = resStrValue.replace(replacedKey, (String) value);
	                                            } else {
	                                                resStrValue = resStrValue.replace(replacedKey, value.toString());
	                                            }
	                                        }
	                                    }
	                                    nMap.put(key, resStrValue);
	                                } else {
	                                    if (valueKeys.get(valueFormate) != null) {
	                                        nMap.put(key, valueKeys.get(valueFormate));
	                                    }
	                                }
	                            }
	                        }
	                    }
	                    if (!nMap.isEmpty()) {
	                        // LinkedHashSet keeps input order, but two items that produce equal
	                        // maps become a single row.
	                        nSet.add(nMap);
	                    }
	                }
	            }
	            // If no item produced a row, the raw items are loaded instead, and a table without
	            // columns gets one column, "key".
	            if (nSet.isEmpty() && !modelSet.isEmpty()) {
	                if(this.columnKeys != null && this.columnKeys.isEmpty()){
	                	columnKeys.add("key");
	                    columnLabels.add("key");
	                }
	                model.addValueObjects(modelSet);
	                setTableDataModel(model);
	            } else {
	                model.addValueObjects(nSet);
	                setTableDataModel(model);
	            }
				 // Assumes the column model now has one column per key in columnKeys.
				 for(int i = 0;i< columnKeys.size();i++){
					 this.table.getColumnModel().getColumn(i).setHeaderRenderer(new HeaderRenderer(this));
				 }
	            if(this.scrollPane != null &&this.scrollPane.getColumnHeader() != null){
	            	this.scrollPane.getColumnHeader().setOpaque(false);
	            }
	            if(this.table.getTableHeader() != null){
	            	this.table.getTableHeader().setOpaque(false);
		        }
	            if(this.table.getColumnModel() != null){
	            	// The last column is taken to be the checkbox column and is fixed at
	            	// checkBoxColumnWidth. With no columns this lookup throws, and the outer catch
	            	// logs it.
	            	TableColumn tc =  this.table.getColumnModel().getColumn(this.table.getColumnCount() - 1);
	            	if(tc != null && this.checkBoxSelectionVisible){
		            	tc.setPreferredWidth(this.checkBoxColumnWidth);
		            	tc.setWidth(this.checkBoxColumnWidth);
		            	tc.setMaxWidth(this.checkBoxColumnWidth);
		            	tc.setResizable(false);
	            	}
	            }
	            } catch (Exception ex) {
	        	Logger.getLogger("gui").error(ex,
						ex);
	        }
	 }

	public void layoutScrollBar() {
		this.scrollPaneUI.layoutScrollBar(this.scrollPane
				.getVerticalScrollBar(), true);
	}

	/**
	 * Stores the value, then handles names in this order: exact names are tested before the prefix
	 * forms that contain them, such as "row-checkbox-width" before "row-checkbox-" and
	 * "header-border" before "header-". Any exception is logged and not thrown. This includes the
	 * GUIException for an unknown column size, and the ClassCastException from a value of the
	 * wrong type.
	 */
	public void setProperty(String name, Object value) throws GUIException {
		try {
			properties.put(name, value);
			if (name.startsWith("column.")) {
				String key = name.substring("column.".length());
				if (columnKeys.contains(key)) {
					columnLabels.set(columnKeys.indexOf(key), (String) value);
				} else {
					// A new column is added with a null size, so relaodWidths leaves its width
					// alone until "columnsize." sets it.
					columnKeys.add(key);
					columnLabels.add((String) value);
					columnSizes.add(null);
				}
			} else if (name.startsWith("columnsize.")) {
				int column = columnKeys.indexOf(name.substring("columnsize."
						.length()));
				if (column != -1) {
					columnSizes.set(column, value);
				} else {
					throw new GUIException(
							"Invalid column name while trying to set column size");
				}
			} else if ("verticalScrollBar".equals(name)) {
				scrollPane
						.setVerticalScrollBarPolicy(((Boolean) value)
								.booleanValue() ? JScrollPane.VERTICAL_SCROLLBAR_ALWAYS
								: JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			} else if ("horizontalScrollBar".equals(name)) {
				scrollPane
						.setHorizontalScrollBarPolicy(((Boolean) value)
								.booleanValue() ? JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS
								: JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			} else if ("VScrollBP".equals(name)) {
				// Accepts "never", "as-needed" or "always". Other values leave the policy
				// unchanged.
				if ("never".equals(value)) {
					scrollPane
							.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
				} else if ("as-needed".equals(value)) {
					scrollPane
							.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				} else if ("always".equals(value)) {
					scrollPane
							.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				} else {
					return;
				}
			} else if ("HScrollBP".equals(name)) {
				if ("never".equals(value)) {
					scrollPane
							.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				} else if ("as-needed".equals(value)) {
					scrollPane
							.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				} else if ("always".equals(value)) {
					scrollPane
							.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
				} else {
					return;
				}
			} else if ("indexkey".equals(name)) {
				indexKey = (String) value;
			} else if ("valuekey".equals(name)) {
				valueKey = (String) value;
			} else if ("prefered-column".equals(name)) {
				preferedColumn = ((Boolean) value).booleanValue();
			} else if ("opaque".equals(name)) {
				table.setOpaque(((Boolean) value).booleanValue());
				scrollPane.setOpaque(((Boolean) value).booleanValue());
				scrollPane.getViewport().setOpaque(
						((Boolean) value).booleanValue());
			} else if ("header-visible".equals(name)) {
				if (!((Boolean) value).booleanValue()) {
					table.setTableHeader(null);
				} else {
					table.getTableHeader().setVisible(true);
				}
			} else if ("background".equals(name)) {
				// The colour is tried through XMLGuiConfig first, then the value is read as a
				// String by ColorFactory.
				Color color = XMLGuiConfig.getColor(value);
				if (color == null)
					color = ColorFactory.getColor((String) value);
				table.setBackground(color);
				scrollPane.setBackground(color);
				scrollPane.getViewport().setBackground(color);
				if (scrollPane.getViewport().getView() != null) {
					scrollPane.getViewport().getView().setBackground(color);
				}
			} else if ("grid-color".equals(name)) {
				table.setGridColor(ColorFactory.getColor((String) value));
			} else if ("header-border".equals(name)) {
				headerBorder = (Border) value;
			} else if ("row-height".equals(name)) {
				// Both the row height and the checkbox width are passed through Scaler before use.
				table.setRowHeight(Scaler.y(((Integer) value)
						.intValue()));
			} else if ("row-checkbox-width".equals(name)) {
				this.checkBoxColumnWidth = Scaler.x(((Integer) value)
						.intValue());
			} else if (name.startsWith("row-checkbox-")) {
				String key = name.replace("row-checkbox-", "");
				checkBoxProperties.put(key, value);
			} else if (name.startsWith("row-label-")) {
				String key = name.replace("row-label-", "");
				// An "all-" style is written to every column already in columnKeys and to the
				// "all" entry. Columns added later get it only through the "all" fallback.
				if (key.startsWith("all-")) {
					key = key.replace("all-", "");
					for (Object columnKeyItem : columnKeys) {
						String str = (String) columnKeyItem;
						Map<String, Object> map = cellProperties.get(str);
						if (map == null) {
							map = new HashMap<String, Object>();
							cellProperties.put(str, map);
						}
						cellProperties.get(str).put(key, value);
					}
					Map<String, Object> map = cellProperties.get("all");
					if (map == null) {
						map = new HashMap<String, Object>();
						cellProperties.put("all", map);
					}
					map.put(key, value);
					// A plain style also fills the selected "all" map, but only when that map
					// already exists and has no value for the key. Selected styles set earlier
					// therefore win.
					if (this.cellSelectedProperties.get("all") != null
							&& !this.cellSelectedProperties.get("all")
									.containsKey(key)) {
						this.cellSelectedProperties.get("all").put(key, value);
					}
				} else {
					// The column key is the text before the first '-', so
					// "row-label-name-foreground" sets "foreground" for column "name". Keys
					// containing '-' cannot be targeted, and a name with no second part is
					// ignored.
					String[] strs = key.split("-");
					if (strs.length > 1) {
						String cellKey = strs[0];
						key = key.replace(cellKey + "-", "");
						Map<String, Object> map = cellProperties.get(cellKey);
						if (map == null) {
							map = new HashMap<String, Object>();
							cellProperties.put(cellKey, map);
						}
						cellProperties.get(cellKey).put(key, value);
					}
				}
			} else if (name.startsWith("row-selected-label-")) {
				String key = name.replace("row-selected-label-", "");
				if (key.startsWith("all-")) {
					key = key.replace("all-", "");
					for (Object columnKeyItem : columnKeys) {
						String str = (String) columnKeyItem;
						Map<String, Object> map = cellSelectedProperties
								.get(str);
						if (map == null) {
							map = new HashMap<String, Object>();
							cellSelectedProperties.put(str, map);
						}
						cellSelectedProperties.get(str).put(key, value);
					}
					Map<String, Object> map = cellSelectedProperties.get("all");
					if (map == null) {
						map = new HashMap<String, Object>();
						cellSelectedProperties.put("all", map);
					}
					map.put(key, value);
				} else {
					String[] strs = key.split("-");
					if (strs.length > 1) {
						String cellKey = strs[0];
						key = key.replace(cellKey + "-", "");
						Map<String, Object> map = cellSelectedProperties
								.get(cellKey);
						if (map == null) {
							map = new HashMap<String, Object>();
							cellSelectedProperties.put(cellKey, map);
						}
						cellSelectedProperties.get(cellKey).put(key, value);
					}
				}
			} else if (name.startsWith("header-")) {
				String key = name.replace("header-", "");
				if (key.startsWith("all-")) {
					key = key.replace("all-", "");
					for (Object columnKeyItem : columnKeys) {
						String str = (String) columnKeyItem;
						Map<String, Object> map = headerProperties.get(str);
						if (map == null) {
							map = new HashMap<String, Object>();
							headerProperties.put(str, map);
						}
						headerProperties.get(str).put(key, value);
					}
					Map<String, Object> map = headerProperties.get("all");
					if (map == null) {
						map = new HashMap<String, Object>();
						headerProperties.put("all", map);
					}
					map.put(key, value);
				} else {
					String[] strs = key.split("-");
					if (strs.length > 1) {
						String cellKey = strs[0];
						key = key.replace(cellKey + "-", "");
						Map<String, Object> map = headerProperties.get(cellKey);
						if (map == null) {
							map = new HashMap<String, Object>();
							headerProperties.put(cellKey, map);
						}
						headerProperties.get(cellKey).put(key, value);
					}
				}
			} else if("row-selected-border".equals(name)){
				this.rowSelectedBorder = (Border) value;
			} else if("row-border".equals(name)) {
				this.rowBorder = (Border) value;
			} else if ("border".equals(name)) {
				scrollPane.setViewportBorder((Border) value);
			} else if ("maxsize".equals(name)) {
				scrollPane.setMaximumSize((Dimension) value);
			} else if ("prefsize".equals(name)) {
				scrollPane.setPreferredSize((Dimension) value);
			} else if ("scroll-foregraund".equals(name)) {
				Color scrollForegraundColor = XMLGuiConfig.getColor(value);
				if (scrollForegraundColor == null)
					scrollForegraundColor = ColorFactory
							.getColor((String) value);
				scrollPane.setForeground(scrollForegraundColor);
				scrollPane.getVerticalScrollBar().setForeground(
						scrollForegraundColor);
				scrollPane.getHorizontalScrollBar().setForeground(
						scrollForegraundColor);
			} else if ("scroll-thumb".equals(name)) {
				Color scrollForegraundColor = XMLGuiConfig.getColor(value);
				if (scrollForegraundColor == null)
					scrollForegraundColor = ColorFactory
							.getColor((String) value);
				scrollPaneUI.setThumbColor(scrollForegraundColor);
				scrollPane.getVerticalScrollBar().repaint();
				scrollPane.getHorizontalScrollBar().repaint();
			} else if ("scroll-thumb-size".equals(name)) {
				scrollPaneUI.setThumbSize((Dimension) value);
				scrollPane.getVerticalScrollBar().repaint();
				scrollPane.getHorizontalScrollBar().repaint();
			} else if ("scroll-track".equals(name)) {
				Color scrollForegraundColor = XMLGuiConfig.getColor(value);
				if (scrollForegraundColor == null)
					scrollForegraundColor = ColorFactory
							.getColor((String) value);
				scrollPaneUI.setTrackColor(scrollForegraundColor);
				scrollPane.getVerticalScrollBar().repaint();
				scrollPane.getHorizontalScrollBar().repaint();
			} else if ("scroll-background".equals(name)) {
				Color scrollColor = XMLGuiConfig.getColor(value);
				if (scrollColor == null)
					scrollColor = ColorFactory.getColor((String) value);
				scrollPane.setBackground(scrollColor);
				scrollPane.getVerticalScrollBar().setBackground(scrollColor);
				scrollPane.getHorizontalScrollBar().setBackground(scrollColor);
			} else {
				super.setProperty(name, value);
			}}catch (Exception ex) {
				Logger.getLogger("gui").error(ex, ex);
			}
	}

	/**
	 * Maps each TableRow to its model index and then to its view row. Under the single-selection
	 * mode set in the constructor, each added interval replaces the last one, so only the final
	 * entry stays selected. null just clears the selection.
	 */
	private void setSelectionValues(TableRow[] values) {
		if (values == null) {
			table.clearSelection();
			return;
		}
		table.clearSelection();
		for (TableRow value : values) {
			int index = sorter.getSortedRowForRow(this.tableDataModel
					.indexOf(value));
			table.addRowSelectionInterval(index, index);
		}
	}

	/**
	 * Maps model row indices to view rows through the sorter. As with values, only the last index
	 * remains selected in single-selection mode.
	 */
	private void setSelectionIndices(int[] indices) {
		if (indices == null) {
			table.clearSelection();
			return;
		}
		table.clearSelection();
		for (int i : indices) {
			int index = sorter.getSortedRowForRow(i);
			table.addRowSelectionInterval(index, index);
		}
	}

	/**
	 * Clears the panel caches so renderers rebuild their panels, and adds a "key" column if there
	 * are none. It then applies the stored selection, using indices first and values otherwise.
	 * Finally it writes back whichever form was missing, derived from the table's actual
	 * selection. For example, a stored [2] selects model row 2 and then stores that row's TableRow
	 * under valueKey. processEvents is off during this, so those writes do not re-enter
	 * modelChanged.
	 */
	public void reload() throws GUIException {
		panelHeaderCache.clear();
		panelCache.clear();
		panelCheckBoxCache.clear();

			if(this.columnKeys != null && this.columnKeys.isEmpty()){
				columnLabels.add("key");
				columnKeys.add("key");
			}
		MapDataModel model = getDataModel();
		if (model != null) {
			try {
				processEvents = false;
				int[] indices = indexKey == null ? null : (int[]) model
						.getValue(indexKey);
				TableRow[] values = valueKey == null ? null : (TableRow[]) model
						.getValue(valueKey);
				if (indices != null) {
					setSelectionIndices(indices);
				} else if(values != null){
					setSelectionValues(values);
				}
				// This condition reduces to indices == null.
				if ((values != null && indices == null)
						|| (values == null && indices == null)) {
					if (indexKey != null) {
						indices = table.getSelectedRows();
						for (int i = 0; i < indices.length; i++) {
							indices[i] = sorter.getRowForSortedRow(indices[i]);
						}
						model.setValue(this, indexKey, indices);
					}
				}
				if ((indices != null && values == null)
						|| (indices == null && values == null)) {
					if (valueKey != null) {
						indices = table.getSelectedRows();
						TableRow[] rows = new TableRow[indices.length];
						for (int i = 0; i < indices.length; i++) {
							rows[i] = tableDataModel.getTableRow(sorter
									.getRowForSortedRow(indices[i]));
						}
						model.setValue(this, valueKey, rows);
					}
				}
			} finally {
				processEvents = true;
			}
		}
	}

	/**
	 * Handles data model events. Events from this widget, and MapChangeEvents with no key, run a
	 * full reload. A change to indexKey or valueKey applies the new selection and stores the other
	 * form derived from it. Changes to other keys are ignored. sendEvents is off throughout, so
	 * the selection listener does not also write.
	 */
	public void modelChanged(ModelChangeEvent e) throws GUIException {
		if (processEvents) {
			try {
				sendEvents = false;
				if (e.getSource() == this) {
					try {
						// These two exceptions from reload are dropped, so reload stops where it
						// failed and no error reaches the caller.
						reload();
					} catch (IllegalArgumentException e1) {
					} catch (ArrayIndexOutOfBoundsException e2) {
					}
				} else {
					if (e instanceof MapChangeEvent) {
						MapChangeEvent event = (MapChangeEvent) e;
						if (event.getKey() == null) {
							reload();
						} else if (event.getKey().equals(indexKey)) {
							setSelectionIndices((int[]) ((MapChangeEvent) e)
									.getNewValue());
							try {
								processEvents = false;
								if (valueKey != null) {
									int[] indices = table.getSelectedRows();
									TableRow[] rows = new TableRow[indices.length];
									for (int i = 0; i < indices.length; i++) {
										rows[i] = tableDataModel.getTableRow(sorter
												.getRowForSortedRow(indices[i]));
									}
									((MapDataModel) event.getModel()).setValue(this,
											valueKey, rows);
								}
							} finally {
								processEvents = true;
							}
						} else if (event.getKey().equals(valueKey)) {
							setSelectionValues((TableRow[]) ((MapChangeEvent) e)
									.getNewValue());
							try {
								processEvents = false;
								if (indexKey != null) {
									int[] indices = table.getSelectedRows();
									for (int i = 0; i < indices.length; i++) {
										indices[i] = sorter
												.getRowForSortedRow(indices[i]);
									}
									((MapDataModel) event.getModel()).setValue(this,
											indexKey, indices);
								}
							} finally {
								processEvents = true;
							}
						}
					}
				}
			} finally {
				sendEvents = true;
			}
		}
	}

	/**
	 * The scroll pane is the component placed in containers. getRealWidget returns the inner
	 * JTable.
	 */
	public Component getWidget() {
		return scrollPane;
	}

	public Component getRealWidget() {
		return table;
	}

	/**
	 * Widens the JTable to the viewport when it is narrower, so fractional widths are taken of the
	 * visible area. A table 0 pixels wide inside an 800-pixel viewport becomes 800 wide.
	 */
	private int getTableWidth() {
		int tableWidth = table.getWidth();
		if (tableWidth < this.scrollPane.getViewport().getWidth()) {
			tableWidth = this.scrollPane.getViewport().getWidth();
			this.table.setSize(tableWidth, this.table.getHeight());
		}
		return tableWidth;
	}

	/**
	 * Sets preferred column widths while the table is hidden. A single column with no sizes fills
	 * the whole width. Otherwise a size of 1 or less is multiplied by the table width, and a
	 * larger size is used as is; both then go through Scaler.x. With a width of 1000, a size of
	 * 0.25 gives Scaler.x(250) and a size of 120.0 gives Scaler.x(120). A non-Double size or more
	 * sizes than columns throws, the error is logged, and the remaining columns are skipped.
	 * finally always shows the table again.
	 */
	public void relaodWidths() {
		try{
		this.table.setVisible(false);
		int tableWidth = getTableWidth();

		if (columnSizes != null
				&& table.getColumnModel().getColumnCount() > 0
				&& tableWidth > 0) {
			if (columnSizes.isEmpty()
					&& table.getColumnModel().getColumnCount() == 1) {
				table.getColumnModel().getColumn(0).setPreferredWidth(
						tableWidth);
			} else {
				for (int i = 0; i < columnSizes.size(); i++) {
					if (columnSizes.get(i) != null) {
						Double size = (Double) columnSizes.get(i)
								* tableWidth;
						if ((Double) columnSizes.get(i) > 1) {
							size = (Double) columnSizes.get(i);
						}
						table.getColumnModel().getColumn(i)
								.setPreferredWidth(Scaler.x(size.intValue()));
					}
				}
			}
			this.table.setVisible(true);
		}
	}catch (Exception ex) {
    	Logger.getLogger("gui").error(ex, ex);
    } finally {
    	this.table.setVisible(true);
    }}

	/**
	 * Casts whatever widget has this name to a Table, so a widget of another type under that name
	 * throws ClassCastException. Returns null when none is found.
	 */
	public static Table findOptionWidgetInParent(String widgetName,
			Widget parent) {
		Widget widget = Widget.findOptionWidgetInParent(widgetName, parent);
		if (widget != null) {
			return (Table) widget;
		}
		return null;
	}

}
