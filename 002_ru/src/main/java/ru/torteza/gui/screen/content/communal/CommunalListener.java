/*
 * Callbacks for editing or removing a ServiceDescriptor, paying a Calculation, asking about a
 * CommunalField, and the exit and previous-screen navigation.
 */
package ru.torteza.gui.screen.content.communal;

import ru.torteza.srv.api.communal.Calculation;
import ru.torteza.srv.api.communal.ServiceDescriptor;

public interface CommunalListener {
	public void onEdit(ServiceDescriptor sd);
	public void onRemove(ServiceDescriptor sd);
	public void onExit();
	public void onPreviosScreen();
	public void onPayment(Calculation calc);
	public void onDescription(CommunalField field);
}
