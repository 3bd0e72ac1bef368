/*
 * Data model mapping an item, test name and variation to an asset name.
 */
package ata.squid.core.models.user;

import ata.core.meta.Model;

/**
 * The image an item shows to the players in a variation of a split test.
 */
public class ItemImagesTestConfig extends Model {
    public int itemId;
    public String splitTestName;
    public int variation;
    public String assetName;
}
