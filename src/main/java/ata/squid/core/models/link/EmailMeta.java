/*
 * Holds an email address with consent and verification flags loaded from JSON. Both flags start as
 * null, and getConsent reads a null consent as false.
 */
package ata.squid.core.models.link;

import ata.core.meta.Model;
import ata.core.meta.ModelException;

import org.json.JSONObject;

public class EmailMeta extends Model {

	public String email;
	public Boolean consented = null;
	public Boolean verified = null;

	public static EmailMeta create(JSONObject json) throws ModelException {
		EmailMeta em = new EmailMeta();
		em.loadFromJSON(json);
		return em;
	}
	
	public Boolean getConsent() {
		return consented == null ? false : consented.booleanValue();
	}
}
