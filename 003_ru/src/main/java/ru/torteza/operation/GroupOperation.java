/*
 * Extends Operation with a list of child operations and a single-check switch, which defaults to
 * true. It copies another operation in two steps. Operation's copy constructor copies the base
 * fields. Only when the source is itself a GroupOperation are the switch and the children copied
 * too. Otherwise the child list stays null.
 */
package ru.torteza.operation;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Транзакция оплаты
 *
 */
public class GroupOperation extends Operation implements Serializable {

    static final long serialVersionUID = 5587199856230760758L;
    private boolean singleCheck = true;
    private List<ChildOperation> childOperations;

    /**
     * When the source is a plain Operation, singleCheck stays true and childOperations stays null.
     */
    public GroupOperation(Operation oth) {
        super(oth);
        if (oth instanceof GroupOperation){
            GroupOperation og = (GroupOperation) oth;
            singleCheck = og.singleCheck;
            childOperations = copyChilds(og.childOperations);
        }
    }
    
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
     * Builds a new LinkedList with a ChildOperation copy of each child. A null list gives null. A
     * null element becomes a child whose fields are all null.
     */
    private List<ChildOperation> copyChilds(List<ChildOperation> childOperations) {
        if (childOperations == null){
            return null;
        }
        
        List<ChildOperation> l = new LinkedList<ChildOperation>();
        
        for (ChildOperation co : childOperations){
            l.add(new ChildOperation(co));
        }
        
        return l;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("GroupOperation{").append("singleCheck=").append(singleCheck).append(", childOperations=").append(childOperations).append(", ").append(super.toString()).append('}').toString();
    }
}
