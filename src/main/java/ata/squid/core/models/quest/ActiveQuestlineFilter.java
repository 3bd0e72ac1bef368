/*
 * Guava predicate that accepts a Questline only when its period is active, its requirements are
 * met, and its id is not already in the supplied set of active ids.
 */
package ata.squid.core.models.quest;

import com.google.common.base.Predicate;

import java.util.Set;

public final class ActiveQuestlineFilter implements Predicate {

  public final Set activeQuestlinks;

  public ActiveQuestlineFilter(Set newActive) {
    // The set is kept by reference, so later changes to it change what the filter accepts.
    this.activeQuestlinks = newActive;
  }

    @Override
    public final boolean apply(Object obj) {

        Questline questline = (Questline) obj;

        boolean time_period = questline.periodActive();

        boolean req_met     = questline.requirementsMet();

        boolean active      = activeQuestlinks.contains(questline.id);

        return time_period && req_met && !active;
    }
}
