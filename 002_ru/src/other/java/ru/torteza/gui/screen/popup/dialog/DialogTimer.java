/*
 * A single daemon thread checks registered dialogs about once a second; when one has expired, it
 * removes it and queues its default action on the AWT event thread. Both methods lock the same
 * instance, so the list is never scanned and changed at once. addDialog keeps at most one dialog:
 * adding one first runs the default action of every other pending dialog on the caller's thread. A
 * dialog using user action expires when UserAction reports getTimeOut elapsed; any other expires
 * getTimeOut seconds after a nonzero show time.
 */
package ru.torteza.gui.screen.popup.dialog;

import java.awt.EventQueue;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.gui.useraction.UserAction;

public class DialogTimer {
	
	private static DialogTimer instance=new DialogTimer();		
	private List<DialogInterface> dialogs=new LinkedList<DialogInterface>();	
	
	private DialogTimer(){		
		Thread th=new Thread(new Scanner(),"DialogTimer");
		th.setDaemon(true);
		th.start();
	}
			
	public synchronized void addDialog(DialogInterface dialog){
		
		if(dialog==null) return;
		
		if(!dialogs.isEmpty()){
			for(DialogInterface d:dialogs){
				if(!d.equals(dialog))
					d.processDefaultActon();
			}					
			
			dialogs.clear();
		}
			
		dialogs.add(dialog);		
	}
	
	public static DialogTimer getInstance(){
		return instance;		
	}
	
	private synchronized void process(){
		
		long now=System.currentTimeMillis();
		
		for(Iterator<DialogInterface> iterator = dialogs.iterator(); iterator.hasNext();){								
			final DialogInterface dialog=iterator.next();						
			if(dialog.isUseUserAction()){
				if(UserAction.getInstance().isElapsed(dialog.getTimeOut())){							
					EventQueue.invokeLater(new Runnable(){
						public void run() {
							dialog.processDefaultActon();
						}
					});
					
					iterator.remove();
				} 
			} else {	
				long show=dialog.getShowTime();					
				// A show time of 0 is skipped as not yet shown; otherwise getTimeOut is in
				// seconds, so a timeout of 30 waits 30000 ms.
				if(show!=0 && (now-show >= dialog.getTimeOut()*1000)){							
					EventQueue.invokeLater(new Runnable(){
						public void run() {
							dialog.processDefaultActon();
						}
					});
										
					iterator.remove();
				}
			}											
		}
	}		
		
	private class Scanner implements Runnable{	

			public void run() {								
				while(!Thread.currentThread().isInterrupted()){
					process();		
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				}				
			}				
	}
}
