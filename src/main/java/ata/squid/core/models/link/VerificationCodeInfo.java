/*
 * Token of a verification code request, with the time the code expires.
 */
package ata.squid.core.models.link;

import ata.core.meta.Model;

public class VerificationCodeInfo extends Model {
	public String requestAuthToken;
	public long codeExpirationTime;
}
