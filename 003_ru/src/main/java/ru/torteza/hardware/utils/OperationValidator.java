package ru.torteza.hardware.utils;

import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.operation.ChildOperation;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * This class provides a set of predefined validation rules for device operations.
 */
public final class OperationValidator {
    private OperationValidator(){
        // Throws so that even a reflective instantiation fails; the class offers static checks
        // only.
        throw new IllegalAccessError("Utility class");
    }
    
    /**
     * Validates that each element of this operation does not contain the
     * flag {@code 2048}.
     * <p>
     * <strong>Note:</strong>
     * If the passed operation is null, then method returns value <tt>true</tt>.
     * @param op operation to validate
     * @return <tt>true</tt> if no element has the flag and <tt>false</tt>
     * otherwise.
     */
    public static boolean isFlagFree(Operation op){
        if(op==null) return true;
        // For a group only the children's elements are checked, not the group's own map. A group
        // without children counts as flag-free.
        if(op instanceof GroupOperation){
            for(ChildOperation child:((GroupOperation)op).getChildOperations()){
                if(hasFlaggedElement(child.getInputElements())) return false;
            }
            return true;
        }
        else {
            if(!hasFlaggedElement(op.getInputElements())) return true;
        }
        return false;
    }
    
    
    /**
     * src must not be null; an empty map has no flagged element.
     */
    private static boolean hasFlaggedElement(Map<String, InputElement> src){
        for(InputElement el:src.values()){
            if(el.hasFlag(2048))
                return true;
        }
        return false;
    }
}
