/*
 * Static helpers that walk a tree of service groups, where each group may hold its own service
 * descriptors and nested subgroups, to filter, count, list, sum and activate services. Most
 * methods take a Boolean active filter: null matches every service, otherwise only services whose
 * active flag equals it. Groups are visited depth first, and the listing methods put matching
 * subgroups before a group's own services. addChildServices passes one outgoing sum through the
 * tree, splitting it into child operations in visiting order.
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

public class CommunalHelper {

    /**
     * Reports whether the group or a nested group holds a service matching the filter; a null
     * group gives false. When the group has any direct services, only those are checked and its
     * subgroups are never examined, so a group with one inactive direct service and active
     * services only in subgroups gives false for active=true.
     */
    public static boolean hasServices(ServiceGroup sg, Boolean active) {
        if (sg == null) return false;
        if (sg.getServices() != null && sg.getServices().size() > 0) {
            if (active == null) return true;
            for (ServiceDescriptor sd : sg.getServices()) {
                if (sd.isActive() == active) {
                    return true;
                }
            }
            return false;
        }
        if (sg.getGroups() != null) {
            for (ServiceGroup subGroup : sg.getGroups()) {
                if (hasServices(subGroup, active)) return true;
            }
        }
        return false;
    }

    /**
     * Adds up purchase sums of matching services here and in every nested group, skipping services
     * with no sum; a null group gives a fresh new Sum(). For example, with active=true, direct
     * services of 10 (active) and 5 (inactive), and a subgroup holding an active 20, the result is
     * 30.
     */
    public static Sum getTotalSum(ServiceGroup sg, Boolean active) {
        Sum total = new Sum();
        if (sg != null && sg.getServices() != null) {
            for (ServiceDescriptor sd : sg.getServices()) {
                if (sd.getSumPurchase() == null) continue;
                // A null filter accepts every service; otherwise the service's flag must equal it.
                if (active != null && sd.isActive() == active || active == null) {
                    total = total.add(sd.getSumPurchase());
                }
            }
        }
        if (sg != null && sg.getGroups() != null) {
            for (ServiceGroup subGroup : sg.getGroups()) {
                total = total.add(getTotalSum(subGroup, active));
            }
        }
        return total;
    }

    /**
     * Marks every service in the tree that has a non-empty purchase sum as active; services
     * without a sum keep their current flag, so nothing is switched off here.
     */
    public static void setActiveIfHasSum(ServiceGroup sg) {
        Sum total = new Sum();
        if (sg != null && sg.getServices() != null) {
            for (ServiceDescriptor sd : sg.getServices()) {
                if (sd.getSumPurchase() == null || sd.getSumPurchase().isEmpty()) continue;
                sd.setActive(true);
            }
        }
        if (sg != null && sg.getGroups() != null) {
            for (ServiceGroup subGroup : sg.getGroups()) {
                setActiveIfHasSum(subGroup);
            }
        }
    }

    /**
     * Returns the first active service in depth-first order, checking a group's own services
     * before descending into its subgroups, or null if none is active.
     */
    public static ServiceDescriptor getFirstActiveService(ServiceGroup sg) {
        if (sg != null && sg.getServices() != null) {
            for (ServiceDescriptor sd : sg.getServices()) {
                if (sd.isActive()) return sd;
            }
        }
        if (sg != null && sg.getGroups() != null) {
            for (ServiceGroup subGroup : sg.getGroups()) {
                ServiceDescriptor sd = getFirstActiveService(subGroup);
                if (sd != null) return sd;
            }
        }
        return null;
    }

    /**
     * Counts the same entries that getList returns for the same arguments: each subgroup holding
     * matching services counts once, however many it contains, plus each matching direct service.
     */
    public static int getListSize(ServiceGroup sg, Boolean active) {
        int count = 0;
        if (sg != null && sg.getGroups() != null) {
            for (ServiceGroup subGroup : sg.getGroups()) {
                if (hasServices(subGroup, active)) count++;
            }
        }
        if (sg != null && sg.getServices() != null) {
            for (ServiceDescriptor sd : sg.getServices()) {
                if (active != null && sd.isActive() != active) continue;
                count++;
            }
        }
        return count;
    }

    /**
     * Builds one level of a browsable list: subgroups that hold matching services come first, then
     * the matching direct services, so callers must tell ServiceGroup and ServiceDescriptor
     * entries apart by type.
     */
    public static List<Object> getList(ServiceGroup sg, Boolean active) {
        List<Object> list = new LinkedList<Object>();
        if (sg != null && sg.getGroups() != null) {
            for (ServiceGroup subGroup : sg.getGroups()) {
                if (hasServices(subGroup, active)) list.add(subGroup);
            }
        }
        if (sg != null && sg.getServices() != null) {
            for (ServiceDescriptor sd : sg.getServices()) {
                if (active != null && sd.isActive() != active) continue;
                list.add(sd);
            }
        }
        return list;
    }

    /**
     * Flattens the tree into matching services only; services from subgroups come ahead of the
     * group's own, e.g. subgroup A's services, then subgroup B's, then the direct ones.
     */
    public static List<ServiceDescriptor> getServiceList(ServiceGroup sg, Boolean active) {
        List<ServiceDescriptor> list = new LinkedList<ServiceDescriptor>();
        if (sg != null && sg.getGroups() != null) {
            for (ServiceGroup subGroup : sg.getGroups()) {
                if (hasServices(subGroup, active)) list.addAll(getServiceList(subGroup, active));
            }
        }
        if (sg != null && sg.getServices() != null) {
            for (ServiceDescriptor sd : sg.getServices()) {
                if (active != null && sd.isActive() != active) continue;
                list.add(sd);
            }
        }
        return list;
    }

    /**
     * Splits sumOut across active services with a non-empty purchase sum, appending one
     * ChildOperation per service to the caller's list, and returns what is left. A null group or
     * null sumOut returns null; an empty sumOut is returned unchanged.
     */
    public static Sum addChildServices(ServiceGroup sg, List<ChildOperation> list, Sum sumOut) {
        if (sg == null) return null;
        if (sumOut == null) return null;
        if (sumOut.isEmpty()) return sumOut;
        if (sg.getServices() != null && sg.getServices().size() > 0) {
            for (ServiceDescriptor sd : sg.getServices()) {
                if (!sd.isActive() || sd.getSumPurchase() == null ||
                        sd.getSumPurchase().isEmpty()) continue;
                if (sumOut.isEmpty()) {
                    return sumOut;
                }
                ChildOperation op = new ChildOperation();
                op.setService(sd.getService());
                // Only a strictly greater sumOut keeps a remainder; an equal or smaller one goes
                // wholly to this service and is replaced by new Sum(). For example, 100 against
                // services of 30 then 90: the first gets 30 leaving 70, the second gets 70.
                if (sumOut.compareTo(sd.getSumPurchase()) > 0) {
                    op.setSumOutcome(sd.getSumPurchase());
                    sumOut = sumOut.sub(sd.getSumPurchase());
                } else {
                    op.setSumOutcome(sumOut);
                    sumOut = new Sum();
                }
                // Entries are copied into a new map so later changes to the operation's form do
                // not touch the descriptor's map.
                Map<String, String> form = new HashMap<String, String>();
                form.putAll(sd.getForm());
                op.setForm(form);
                list.add(op);
            }
        }
        if (sg.getGroups() != null && sg.getGroups().size() > 0) {
            for (ServiceGroup subGroup : sg.getGroups()) {
                // The remainder is carried through subgroups in order, so earlier subgroups are
                // paid first.
                sumOut = addChildServices(subGroup, list, sumOut);
            }
        }
        return sumOut;
    }

}
