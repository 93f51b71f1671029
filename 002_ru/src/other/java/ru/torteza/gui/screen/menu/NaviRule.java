/*
 * Immutable pair of a screen number and a next flag, with value equality over both fields for use
 * as a key or in comparisons.
 */
package ru.torteza.gui.screen.menu;

public class NaviRule {

    private int screenNo;
    private boolean next;

    public NaviRule(int screenNo, boolean next) {
        this.screenNo = screenNo;
        this.next = next;
    }

    public int getScreenNo() {
        return screenNo;
    }

    public boolean isNext() {
        return next;
    }

    @Override
	public String toString() {
        return "NaviRule{" + "screenNo=" + screenNo + ", next=" + next + '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing classes means a subclass instance never equals a NaviRule.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final NaviRule other = (NaviRule) obj;
        if (this.screenNo != other.screenNo) {
            return false;
        }
        if (this.next != other.next) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For screenNo 3 and next true: 47*5+3 = 238, then 47*238+1 = 11187.
        int hash = 5;
        hash = 47 * hash + this.screenNo;
        hash = 47 * hash + (this.next ? 1 : 0);
        return hash;
    }
}
