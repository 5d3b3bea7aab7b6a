/*
 * Wraps one beacon as a Lasso helper and pairs Lasso value types, function types and transaction
 * types with their numeric codes and string keys. The constructor stores the beacon and then
 * immediately reads its redemption radius from the beacon's custom values, falling back to 0.1.
 * getRadius repeats that fallback if the field is still null, so callers always get a number. The
 * string key constants at the end hold the same text as the names carried by the LassoValueType
 * constants and by the transaction types.
 */
package com.valtenor.sdk;

/**
 * A helper object to interact with Lasso beacons.
 */
public class BCLasso {
    public final static String BCK_LASSO_RESPONSE_CODE_APPROVED = "00";

    /**
     * Custom-value key that setupPropertiesFromCustomValues searches for on the wrapped beacon to
     * override the default radius.
     */
    public final static String BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY = "LassoRedemptionRadius";

    public final static byte LASSO_DATA_TYPE_ALPHA = 0x01;

    private static final String TAG = "BCLasso";
    private BCBeaconInternal mBeacon;
    private Double mRedemptionRadius;

    /**
     * The cast throws ClassCastException for a beacon that is not a BCBeaconInternal; a null
     * beacon passes the cast, and setup then keeps the 0.1 default.
     */
    public BCLasso(BCBeacon beacon) {
        mBeacon = (BCBeaconInternal) beacon;
        setupPropertiesFromCustomValues();
    }


    /**
     * The beacon that this Lasso instance wraps around
     */
    public BCBeacon getBeacon() {
        return mBeacon;
    }

    /**
     * The radius is reset to 0.1 before scanning, so calling this again discards any earlier
     * value. Only the first entry with the radius key counts: "0.25" gives 0.25, while "abc" logs,
     * keeps 0.1 and stops without checking later entries.
     */
    protected void setupPropertiesFromCustomValues() {
        // default redemption radius value
        mRedemptionRadius = 0.1d;

        // use custom value override if it exists
        if (mBeacon != null) {
            for (BCCustomValue cv : mBeacon.getCustomValues()) {
                if (BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY.equals(cv.getKey())) {
                    String redemptionRadiusString = cv.getValue();
                    try {
                        mRedemptionRadius = Double.valueOf(redemptionRadiusString);
                        return;
                    } catch (NumberFormatException e) {
                        BCLog.Log.d(TAG, "custom value " + BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY + " is not a valid Double value, use 0.1 by default.");
                        return;
                    }
                }
            }
        }
    }

    /**
     * The redemption radius of the Lasso instance
     */
    public double getRadius() {
        // Fills the default lazily so that unboxing the Double into the primitive return type
        // never meets null.
        if (mRedemptionRadius == null) {
            mRedemptionRadius = 0.1d;
        }
        return mRedemptionRadius;
    }


    /**
     * Each constant pairs a one-byte tag with a name equal to the matching
     * BCK_LASSO_VALUE_TYPE_*_KEY string. The tags run from 0x20 to 0x2B in declaration order,
     * except FUNCTION, which is 0x04.
     */
    public enum LassoValueType {
        /**
         * device ID
         */
        LASSO_VALUE_TYPE_DEVICE_ID(0x20, "DeviceId"),

        /**
         * transaction data
         */
        LASSO_VALUE_TYPE_TRANSACTION(0x21, "Transaction"),

        /**
         * amount
         */
        LASSO_VALUE_TYPE_AMOUNT(0x22, "Amount"),

        /**
         * code
         */
        LASSO_VALUE_TYPE_CODE(0x23, "Code"),

        /**
         * offer ID
         */
        LASSO_VALUE_TYPE_OFFER_ID(0x24, "OfferId"),

        /**
         * device time
         */
        LASSO_VALUE_TYPE_DEVICE_TIME(0x25, "DeviceTime"),

        /**
         * reference id
         */
        LASSO_VALUE_TYPE_REFERENCE_ID(0x26, "ReferenceId"),

        /**
         * aux data
         */
        LASSO_VALUE_TYPE_AUX_DATA(0x27, "AuxData"),

        /**
         * account holder UID
         */
        LASSO_VALUE_TYPE_ACCOUNT_HOLDER_UID(0x28, "AccountHolderUID"),

        /**
         * digest
         */
        LASSO_VALUE_TYPE_DIGEST(0x29, "Digest"),

        /**
         * response code
         */
        LASSO_VALUE_TYPE_RESPONSE_CODE(0x2A, "ResponseCode"),

        /**
         * message
         */
        LASSO_VALUE_TYPE_MESSAGE(0x2B, "Message"),

        /**
         * function
         */
        LASSO_VALUE_TYPE_FUNCTION(0x04, "Function");

        private int mValue = 0;
        private String mKey = null;

        LassoValueType(int value, String key) {
            this.mValue = value;
            this.mKey = key;
        }

        /**
         * Narrows the int tag to a byte; every tag here is at most 0x2B, so the cast keeps the
         * value and its sign.
         */
        public byte getByteValue() {
            return (byte) mValue;
        }

        public String getName() {
            return mKey;
        }
    }

    /**
     * Specifies application functions and their corresponding numeric identifier
     */
    public enum LassoFunctionType {
        /**
         * Redeem
         */
        LASSO_FUNCTION_TYPE_REDEEM(1),

        /**
         * Query
         */
        LASSO_FUNCTION_TYPE_QUERY(2),
        /**
         * A lone semicolon ends the constant list after the trailing comma.
         */
        ;

        private int mValue = 0;

        LassoFunctionType(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Function codes 1 and 2 fit in a byte unchanged.
         */
        public byte getByteValue() {
            return (byte) mValue;
        }
    }

    /**
     * The types of Lasso transactions.
     */
    public enum LassoTransactionType {
        /**
         * Unknown transaction
         */
        LASSO_TRANSACTION_TYPE_UNKNOWN(0),

        /**
         * Transaction via value
         */
        LASSO_TRANSACTION_TYPE_VALUE(1),

        /**
         * Transaction via discount
         */
        LASSO_TRANSACTION_TYPE_DISCOUNT(2),

        /**
         * Transaction via code
         */
        LASSO_TRANSACTION_TYPE_CODE(3),;

        private int mValue = 0;

        LassoTransactionType(int value) {
            mValue = value;
        }

        /**
         * Returns the code only; nothing here maps an int back to a constant.
         */
        public int getValue() {
            return mValue;
        }

    }


    /**
     * These strings equal LassoValueType.getName() for the matching constants, so a renamed key no
     * longer matches the enum's name.
     */
    public final static String BCK_LASSO_VALUE_TYPE_DEVICE_ID_KEY = "DeviceId";
    public final static String BCK_LASSO_VALUE_TYPE_TRANSACTION_KEY = "Transaction";

    public final static String BCK_LASSO_VALUE_TYPE_AMOUNT_KEY = "Amount";
    public final static String BCK_LASSO_VALUE_TYPE_CODE_KEY = "Code";
    public final static String BCK_LASSO_VALUE_TYPE_OFFER_ID_KEY = "OfferId";
    public final static String BCK_LASSO_VALUE_TYPE_DEVICE_TIME_KEY = "DeviceTime";
    public final static String BCK_LASSO_VALUE_TYPE_REFERENCE_ID_KEY = "ReferenceId";
    public final static String BCK_LASSO_VALUE_TYPE_AUX_DATA_KEY = "AuxData";
    public final static String BCK_LASSO_VALUE_TYPE_ACCOUNT_UID_KEY = "AccountHolderUID";
    public final static String BCK_LASSO_VALUE_TYPE_DIGEST_KEY = "Digest";
    public final static String BCK_LASSO_VALUE_TYPE_RESPONSE_CODE_KEY = "ResponseCode";
    public final static String BCK_LASSO_VALUE_TYPE_MESSAGE_KEY = "Message";
    public final static String BCK_LASSO_VALUE_TYPE_FUNCTION_KEY = "Function";

    /**
     * Cover the DISCOUNT, CODE and VALUE transaction types; there is no key for UNKNOWN, and the
     * CODE key has the same text as BCK_LASSO_VALUE_TYPE_CODE_KEY.
     */
    public final static String BCK_OFFER_TRANSACTION_TYPE_DISCOUNT_KEY = "Discount";
    public final static String BCK_OFFER_TRANSACTION_TYPE_CODE_KEY = "Code";
    public final static String BCK_OFFER_TRANSACTION_TYPE_VALUE_KEY = "Value";
}
