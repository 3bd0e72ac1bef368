/*
 * Holds the result code of a magic link request.
 */
package ata.squid.core.models.link;

import ata.core.meta.Model;

public class MagicLinkResult extends Model {
	// compared with the R.integer result codes (magic_link_sent, email_does_not_exist, ...)
	public int result;
}
