/*
 * Holds a reward's type and numeric amount, both of which can be changed after construction.
 */
package com.obtavel.android.sdk;

public final class ObtaVelReward {

    private String type;
    private double amount;

    public ObtaVelReward(String type, double amount) {
        this.type = type;
        this.amount = amount;
    }

    public ObtaVelReward(String type, String amount) {
        // A null amount string becomes 0.0; "5" gives 5.0, and a non-numeric string makes
        // Double.parseDouble throw NumberFormatException.
        this(type, (amount != null) ? Double.parseDouble(amount) : 0.0);
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final double getAmount() {
        return amount;
    }

    public final void setAmount(double amount) {
        this.amount = amount;
    }

}
