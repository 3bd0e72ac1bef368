/*
 * Holds one static factory through which common screens build item details fragments from an
 * argument Bundle.
 */
package ata.squid.util;

import android.os.Bundle;

import ata.squid.common.widget.ItemDetailsCommonFragment;

/**
 * Lets the common screens create the game's own fragments; the game sets sharedInstance at start.
 */
public abstract class FragmentFactory {
	/**
	 * Null until assigned, so it must be set before any use.
	 */
	public static FragmentFactory sharedInstance;

	public abstract ItemDetailsCommonFragment createItemDetailsFragment(Bundle args);
}
