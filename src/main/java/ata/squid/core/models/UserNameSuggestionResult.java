/*
 * Result of a user name check: whether the given name is valid, with an optional list of
 * suggestions.
 */
package ata.squid.core.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class UserNameSuggestionResult extends Model {
	public boolean userNameValid;
	public String userNameGiven;
	@JsonModel.Optional public ImmutableList<String> userNameSuggestions;
}
