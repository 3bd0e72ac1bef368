package ata.squid.kaw.social.fragments;

import ata.squid.common.social.fragments.WallCommonFragment;

/**
 * The wall tab of the social screen: the player's own wall.
 */
public class WallFragment extends WallCommonFragment {
}
