/*
 * Static helpers that walk a ServiceGroup tree, where each group may hold ServiceDescriptor
 * entries and child groups. They test for services, sum purchase amounts, activate services that
 * have a sum, find the first active service, flatten the tree into lists, and split an outgoing
 * Sum across active services as ChildOperation entries. Where a Boolean active filter is taken,
 * null means any service matches; otherwise only services whose isActive equals it count.
 */
package ru.torteza.gui.screen.content.communal;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.torteza.cash.Sum;
import ru.torteza.operation.ChildOperation;
import ru.torteza.srv.api.communal.ServiceDescriptor;
import ru.torteza.srv.api.communal.ServiceGroup;

public class CommunalHelper{
	/**
	 * A group with a non-empty service list answers from its own services only and does not look
	 * at its child groups; child groups are searched only when the list is null or empty.
	 */
	public static boolean hasServices(ServiceGroup sg, Boolean active){
		if (sg==null) return false;
		if (sg.getServices()!=null && sg.getServices().size()>0){
			if (active==null) return true;
			for (ServiceDescriptor sd:sg.getServices()){
				if (sd.isActive()==active) return true;
			}
			return false;
		}
		if (sg.getGroups()!=null){
			for (ServiceGroup sg1:sg.getGroups()){
				if (hasServices(sg1, active)) return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds the sumPurchase of matching services here and in every descendant group, skipping null
	 * sums; a null group gives a fresh Sum.
	 */
	public static Sum getTotalSum(ServiceGroup sg, Boolean active){
		Sum total = new Sum();
		if (sg!=null && sg.getServices()!=null){
			for (ServiceDescriptor sd:sg.getServices()){
				if (sd.getSumPurchase()!=null && ((active!=null && sd.isActive()==active) || active==null)) 
					total = total.add(sd.getSumPurchase());
			}
		}
		if (sg!=null && sg.getGroups()!=null){
			for (ServiceGroup sg1:sg.getGroups()){
				total = total.add(getTotalSum(sg1, active));
			}
		}
		return total;
	}
	
	/**
	 * Marks each service in the tree whose sumPurchase is non-null and not empty as active;
	 * services are never deactivated here.
	 */
	public static void setActiveIfHasSum(ServiceGroup sg){
		Sum total = new Sum();
		if (sg!=null && sg.getServices()!=null){
			for (ServiceDescriptor sd:sg.getServices()){
				if (sd.getSumPurchase()!=null && !sd.getSumPurchase().isEmpty()) sd.setActive(true);
			}
		}
		if (sg!=null && sg.getGroups()!=null){
			for (ServiceGroup sg1:sg.getGroups()){
				setActiveIfHasSum(sg1);
			}
		}
	}
	
	/**
	 * Получение услуги из группы
	 * @param sg группа услуг
	 * @return первая активная услуга в дереве услуг
	 */
	public static ServiceDescriptor getFirstActiveService(ServiceGroup sg){
		// The search is depth-first: a group's own services are checked before its child groups,
		// each in list order.
		if (sg!=null && sg.getServices()!=null){
			for (ServiceDescriptor sd:sg.getServices()){
				if (sd.isActive()) return sd;
			}
		}
		if (sg!=null && sg.getGroups()!=null){
			for (ServiceGroup sg1:sg.getGroups()){
				ServiceDescriptor sd = getFirstActiveService(sg1);
				if (sd!=null) return sd;
			}
		}
		return null;
	}
	
	/**
	 * Counts the items getList would return: child groups with a matching service found by
	 * hasServices, plus matching direct services.
	 */
	public static int getListSize(ServiceGroup sg, Boolean active){
		int count = 0;
		if (sg!=null && sg.getGroups()!=null){
			for (ServiceGroup sg1:sg.getGroups()){
				if (hasServices(sg1, active)) count++;
			}
		}
		if (sg!=null && sg.getServices()!=null){
			for (ServiceDescriptor sd:sg.getServices()){
				if (active!=null && sd.isActive()!=active) continue;
				count++;
			}
		}		
		return count;
	}
	
	/**
	 * Child groups come first, then direct services, so the list mixes ServiceGroup and
	 * ServiceDescriptor objects.
	 */
	public static List<Object> getList(ServiceGroup sg, Boolean active){
		List<Object> list = new LinkedList<Object>();
		if (sg!=null && sg.getGroups()!=null){
			for (ServiceGroup sg1:sg.getGroups()){
				if (hasServices(sg1, active)) list.add(sg1);
			}
		}
		if (sg!=null && sg.getServices()!=null){
			for (ServiceDescriptor sd:sg.getServices()){
				if (active!=null && sd.isActive()!=active) continue;
				list.add(sd);
			}
		}		
		return list;
	}
	
	/**
	 * Flattens the tree; services of child groups precede the group's own, e.g. group A with
	 * service a1 and child B with b1 yields [b1, a1].
	 */
	public static List<ServiceDescriptor> getServiceList(ServiceGroup sg, Boolean active){
		List<ServiceDescriptor> list = new LinkedList<ServiceDescriptor>();
		if (sg!=null && sg.getGroups()!=null){
			for (ServiceGroup sg1:sg.getGroups()){
				if (hasServices(sg1, active)) list.addAll(getServiceList(sg1, active));
			}
		}
		if (sg!=null && sg.getServices()!=null){
			for (ServiceDescriptor sd:sg.getServices()){
				if (active!=null && sd.isActive()!=active) continue;
				list.add(sd);
			}
		}		
		return list;
	}

	/**
	 * Splits sumOut across active services with a non-empty sumPurchase in tree order, adding one
	 * ChildOperation per service to list and returning what remains; a null group or sum gives
	 * null, and an empty sum is returned at once.
	 */
	public static Sum addChildServices(ServiceGroup sg, List<ChildOperation> list, Sum sumOut) {
		if (sg==null) return null; 
		if (sumOut==null) return null; 
		if (sumOut.isEmpty()) return sumOut; 
		
		if (sg.getServices()!=null && sg.getServices().size()>0){
			for (ServiceDescriptor sd:sg.getServices()){
				if (sd.isActive() && sd.getSumPurchase()!=null && !sd.getSumPurchase().isEmpty()){
					// Once the sum is used up, later services get no operation.
					if (sumOut.isEmpty()) return sumOut;
					ChildOperation op = new ChildOperation();
					op.setService(sd.getService());
		            // A service takes its full purchase only while sumOut compares greater, else
		            // it takes all that remains: sumOut 100 against purchases 60 then 70 gives
		            // operations of 60 and 40 and leaves an empty Sum.
		            if (sumOut.compareTo(sd.getSumPurchase())>0){
		                op.setSumOutcome(sd.getSumPurchase());
		                sumOut = sumOut.sub(sd.getSumPurchase());
		            } else {
		            	op.setSumOutcome(sumOut);
		            	sumOut = new Sum();
		            }
		            // The form goes into a new HashMap, so later changes to that map do not alter
		            // the service's own form map.
		            Map<String,String> form = new HashMap<String, String>();
		            form.putAll(sd.getForm());
		            op.setForm(form);
		            list.add(op);
				}
			}
		}
		if (sg.getGroups()!=null && sg.getGroups().size()>0){
			for (ServiceGroup sg1:sg.getGroups()){
				// Each child group receives the remainder left by the services and groups before
				// it.
				sumOut = addChildServices(sg1, list,sumOut);
			}
		}
		return sumOut;
	}
}
