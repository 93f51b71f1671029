/*
 * Holds a fixed integer flag mask together with a context class and key, and builds a readable
 * description of it once, at construction, through FlagsFormatter. masked() derives a narrower
 * mask that keeps the same context and key. Equality and hashing look only at the mask value.
 */
package ru.torteza.hdw;

public class BitMask {
    private final Class<?> context;
    private final String key;
    private final int mask;
    private final String description;
    
    public BitMask(Class<?> context, String key, int mask) {
        this.context = context;
        this.key = key;
        this.mask = mask;
        // Because the description is computed eagerly, every construction, including each masked()
        // call, asks FlagsFormatter for the context's flags bundle.
        String desc = FlagsFormatter.describeFlags(context, key, mask);
        this.description = desc;
    }

    private int getMask() {
        return mask;
    }
    
    private boolean isFlagSet(int flag){
        return (this.mask & flag)!=0;
    }
    
    private boolean hasFlags(){
        return this.mask != 0;
    }
    
    private boolean intersects(int flags){
        return (this.mask & flags)!=0;
    }
    
    private BitMask masked(int mask){
        return new BitMask(context, key, this.mask & mask);
    }
    
    private boolean changedFrom(int flag, BitMask last){
        // Returns true when last is null or the flag's state differs; e.g. flag 4 set here and
        // clear in last gives true.
        return (last!=null && this.isFlagSet(flag)==last.isFlagSet(flag))? 
                false: true;
    }

    @Override
    public String toString() {
        // The hex suffix appears only for masks below 0 or above 8, e.g. "m=16/10h".
        return "BitMask{" + "m=" + mask
                +((mask<0 || mask>8)? String.format("/%Xh", mask): "")
                + ", desc=" + description + '}';
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + this.mask;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BitMask other = (BitMask) obj;
        if (this.mask == other.mask) {
            return true;
        }
        return false;
    }
    
    
    
    
}
