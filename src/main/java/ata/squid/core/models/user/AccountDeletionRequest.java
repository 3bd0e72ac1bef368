/*
 * Data model with the request date and the deletion date of an account deletion.
 */
package ata.squid.core.models.user;

import ata.core.meta.Model;

import java.util.Date;

public class AccountDeletionRequest extends Model {
    public Date requestDate;
    public Date deletionDate;
}
