/*
 * An Operation that groups child operations and carries a singleCheck flag, which defaults to
 * true. The copy constructor copies the base part through the super constructor. It takes the
 * group fields only when the source is itself a GroupOperation, copying each child separately;
 * otherwise the child list stays null.
 */
package ru.torteza.operation;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class GroupOperation extends Operation implements Serializable {
    static final long serialVersionUID = 5587199856230760758L;

    private boolean singleCheck = true;
    private List<ChildOperation> childOperations;

    public GroupOperation(Operation oth) {
        super(oth);

        if (oth instanceof GroupOperation) {
            GroupOperation og = (GroupOperation) oth;
            singleCheck = og.singleCheck;
            childOperations = copyChilds(og.childOperations);
        }
    }

    /**
     * Leaves the child list null until it is set.
     */
    public GroupOperation() {
    }

    public List<ChildOperation> getChildOperations() {
        return childOperations;
    }

    public void setChildOperations(List<ChildOperation> childOperations) {
        this.childOperations = childOperations;
    }

    public boolean isSingleCheck() {
        return singleCheck;
    }

    public void setSingleCheck(boolean singleCheck) {
        this.singleCheck = singleCheck;
    }

    /**
     * Returns null for a null list, otherwise a LinkedList of new copies; a null element becomes a
     * ChildOperation whose fields are all null.
     */
    private List<ChildOperation> copyChilds(List<ChildOperation> childOperations) {
        if (childOperations == null)
            return null;
        List<ChildOperation> l = new LinkedList<ChildOperation>();

        for (ChildOperation co : childOperations)
            l.add(new ChildOperation(co));

        return l;
    }

    @Override
    public String toString() {
        return "GroupOperation{" + "singleCheck=" + singleCheck + ", childOperations=" + childOperations + ", " + super.toString() + '}';
    }
}
