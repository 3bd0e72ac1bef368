/*
 * Guava predicate that accepts a Questline whose period is active but whose requirements are not
 * met and whose id is absent from the supplied set.
 */
package ata.squid.core.models.quest;

import com.google.common.base.Predicate;

import java.util.HashSet;

public final class InactiveQuestlineFilter implements Predicate {

    public final HashSet activeQuestlinks;
    public InactiveQuestlineFilter(HashSet newActive) {
        this.activeQuestlinks = newActive;
    }

    @Override
    public final boolean apply(Object obj) {

        // Any argument that is not a Questline makes this cast throw ClassCastException.
        Questline questline = (Questline) obj;

        boolean time_period = questline.periodActive();

        boolean req_met     = questline.requirementsMet();

        boolean active      = activeQuestlinks.contains(questline.id);

        return time_period && !req_met && !active;
    }
}
