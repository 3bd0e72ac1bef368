/*
 * Serializable quest task with an id, an optional flag and a progress goal.
 */
package ata.squid.core.models.quest;

import ata.core.meta.Model;

import java.io.Serializable;

public class QuestTask extends Model implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public boolean optional;
	public long progress_goal;
}
