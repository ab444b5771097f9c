/*
 * Defines a base type that carries a string key and an isMandatory flag, plus final nested
 * subclasses that each add their own public fields, either boolean flags or lists. Each subclass
 * constructor stores its key through the static setKeyS helper, so a key is set as soon as any
 * subclass instance exists. All other fields are left at their defaults for callers to fill in
 * directly.
 */
package app.ui;

import java.util.List;

public class Detail {

    /**
     * Being final, no subclass can change how the key is read; it returns whatever setKeyS last
     * stored, which may be null.
     */
    public final String getKeyS() {
        return keyS;
    }

    private String keyS;

    // Assigns keyS on the given instance and returns the assigned value.
    public static String setKeyS(Detail instance, String value) {
        // A null instance throws NullPointerException here; the value itself may be null.
        instance.keyS = value;
        return value;
    }

    public final static class Placeholder extends Detail {
        public Placeholder(String keyS) {
            // The key is passed straight through without checks, so an empty or null key is
            // accepted as given.
            setKeyS(this, keyS);
        }
    }

    public final static class TradeOptions extends Detail {
        public TradeOptions(String keyS) {
            setKeyS(this, keyS);
        }

        public String tradeDescription;

        /**
         * These are Boolean wrappers, unlike the primitive flags in the other subclasses, so they
         * start as null rather than false and can hold three states.
         */
        public Boolean tradeLoadEnable;
        public Boolean tradeUnloadEnable;

        public List<AmountItem> tradeLoad;
        public List<AmountItem> tradeUnload;
    }


    public final static class Identity extends Detail {

        public String name;
        public String id;

        public Identity(String keyS) {
            setKeyS(this, keyS);
        }

    }


    public final static class QuestionSet extends Detail {
        public QuestionSet(String keyS) {
            setKeyS(this, keyS);
        }

        public List<String> questions;

    }


    public final static class CargoDetails extends Detail {


        public CargoDetails(String keyS) {
            setKeyS(this, keyS);
        }
        // widoczność pól do wyswietlenia

        public boolean cargoName;
        public List<String> unit;
        public boolean amount;
        public boolean waitTime;

        public List<AmountItem> amounts;

        public boolean isADR;

        public boolean refrigerationSettings;
        public boolean refrigerationSettings2;
    }


    public final static class FuelCostDetails extends Detail {
        public FuelCostDetails(String keyS) {
            setKeyS(this, keyS);
        }


        public boolean amount;
        public List<String> unit;

        public List<String> station;

        public boolean totalCost;
        public List<String> paymentType;
        public List<String> typeS;
        public boolean currency;
        public boolean costPerL;
        public boolean costPerUnit;

    }


    public final static class ContinuationInfo extends Detail {

        public ContinuationInfo(String keyS) {
            setKeyS(this, keyS);
        }

        public boolean canContinue;
        public boolean description;
        public boolean suggestedDelay;

    }


    public final static class CostDetails extends Detail {

        public CostDetails(String keyS) {
            setKeyS(this, keyS);
        }
        public boolean amount;
        public List<String> paymentType;
        public boolean totalCost;
        public boolean currency;
        public boolean costName;
        public boolean costPerUnit;
    }


    /**
     * No constructor sets this, so every instance starts as false until a caller assigns it.
     */
    public boolean isMandatory;
}
