/*
 * Holds a pincode string and a Sum nominal as a serializable value; the constructor sets both
 * once, getters expose them, and toString prints both, the pincode included.
 */
package ru.torteza.app.session;

import java.io.Serializable;

import ru.torteza.cash.Sum;

public class CashBackCard implements Serializable{
        static final long serialVersionUID = 1632469993915762973L;
        private final String pincode;
        private final Sum nominal;

        public CashBackCard(String pincode, Sum nominal) {
            this.pincode = pincode;
            this.nominal = nominal;
        }

        public Sum getNominal() {
            return nominal;
        }

        public String getPincode() {
            return pincode;
        }

        @Override
        public String toString() {
            return "CashBackCard{" +
                    "pincode=" + pincode +
                    ", nominal=" + nominal +
                    '}';
        }
    }
