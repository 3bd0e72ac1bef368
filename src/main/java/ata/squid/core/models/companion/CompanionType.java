/*
 * Lists companion kinds, each with a fixed int value; PET is 1.
 */
package ata.squid.core.models.companion;

public enum CompanionType {
    PET(1);

    private CompanionType(int val) {
        value = val;
    }

    public final int value;
}
