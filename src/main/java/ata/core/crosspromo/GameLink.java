/*
 * Model holding the address that a cross promo click opens.
 */
package ata.core.crosspromo;

import ata.core.meta.Model;

/**
 * The link that a cross promo click opens.
 */
public class GameLink extends Model {
    public String url;
}
