/*
 * Lays out session titles, hall names and show toggle buttons from SessionData in a grid inside a
 * transparent JPanel, and tells registered SessionPanelListener objects which Show was picked.
 * init rebuilds the whole grid, so it can be called again with new data. One shared ActionListener
 * handles every show button: when a button becomes selected it deselects the others and reads the
 * Show from that button's "show" client property.
 */
package ru.torteza.gui.screen.content.bilektron;

import info.clearthought.layout.TableLayout;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

import ru.torteza.gui.utils.Scaler;

public class SessionPanel {
	
	private JPanel panel;
	private SessionFactory factory;
	/**
	 * Every show button of the current grid, used to deselect the others when one is selected.
	 */
	private List<JToggleButton> buttons;
	/**
	 * One listener instance shared by every show button.
	 */
	private LocalActionListener listener;

	private List<SessionPanelListener> listeners;
	
	public SessionPanel(SessionFactory factory){
	this.factory = factory;
	panel = new JPanel();
	panel.setOpaque(false);
	buttons = new LinkedList<JToggleButton>();
	listener = new LocalActionListener();

	listeners = new LinkedList<SessionPanelListener>();
}
	
	
	public void init(SessionData sessionData){
		// Old buttons are dropped so the selection handler only touches buttons of the current
		// grid.
		buttons.clear();
		
		// The panel stays hidden while its components are removed and re-added, and is shown again
		// at the end of init.
		panel.setVisible(false);
		panel.removeAll();
		
		TableLayout layout = new TableLayout();
		double wdt = Scaler.x(58);
		// Columns 0 and 17 are 7-unit margins, column 1 is reached only by titles, 2 holds hall
		// names, 3 is a gap, and 4 to 16 are thirteen equal show columns.
		layout.setColumn(new double[]{Scaler.x(7), Scaler.x(12), Scaler.x(250), Scaler.x(7), 
				wdt,wdt,wdt,wdt,wdt,wdt,wdt,wdt,wdt,wdt,wdt,wdt,wdt, Scaler.x(7)});
		
		
		int cnt=0;
		for (Session s:sessionData.getSessions()){
			cnt+=s.getHalls().length;
		}
		// One top padding row, one title row per session, two rows (50 then 20 high) per hall and
		// one bottom padding row; e.g. 2 sessions with 3 halls in all give 3*2+2+2 = 10 rows.
		double[] rows = new double[cnt*2+sessionData.getSessions().length+2];
		int pos=0;
		rows[pos++] = Scaler.y(7);
		for (Session s:sessionData.getSessions()){
			rows[pos++] = Scaler.y(50);
			for (int j=0; j<s.getHalls().length; j++){
				rows[pos++] = Scaler.y(50); 
				rows[pos++] = Scaler.y(20); 
			}
		}
		rows[pos++] = Scaler.y(7);
		
		layout.setRow(rows);
		
		panel.setLayout(layout);
		// Row 0 is the top padding, so content starts at row 1.
		pos=1;
		for (Session session:sessionData.getSessions()){
			// The title spans columns 1 to 17 of its row.
			panel.add(factory.createTitleLabel(session.getTitle()), "1,"+pos+",17,"+pos+"");
			pos++;
			for (int i=0; i<session.getHalls().length; i++){
				Hall h = session.getHalls()[i];
				panel.add(factory.createHallLabel(h.getName()), "2,"+pos+"");
				// At most 13 shows per hall fit the show columns 4 to 16; any further shows are
				// not added.
				for (int j=0; j<h.getShows().length && j<13; j++){
					Show s = h.getShows()[j];
					JToggleButton btn = factory.createShowButton(s);
					btn.addActionListener(listener);
					buttons.add(btn);
					panel.add(btn, ""+(j+4)+","+pos+"");
				}
				// Skips the hall row and the 20-high row below it.
				pos+=2;
			}
		}
		panel.setVisible(true);
	}
	

	public void addListener(SessionPanelListener listener){
		// Null listeners are ignored; adding the same listener twice makes it notified twice.
		if (listener!=null) listeners.add(listener);
	}
	
	
	
	private class LocalActionListener implements ActionListener{
		public void actionPerformed(final ActionEvent e) {
			// The work runs later on the event dispatch thread; the event is final so the runnable
			// can read its source.
			EventQueue.invokeLater(new Runnable(){
				public void run() {
					JToggleButton tb = (JToggleButton) e.getSource();
					Show show = null;
					// Selecting a button deselects every other one in the grid; deselecting leaves
					// show null, so listeners receive null.
					if (tb.isSelected()){
						for (JToggleButton btn:buttons){
							if (tb!=btn) btn.setSelected(false);
						}
						show = (Show) tb.getClientProperty("show");
					}
					for (SessionPanelListener spl:listeners){
						spl.onSelect(show);
					}
				}
			});
		}
	}
	
	public void resetButtons(){
	}
	
	public JPanel getPanel() {
		return panel;
	}

}
