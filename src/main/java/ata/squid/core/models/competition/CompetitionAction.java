/*
 * Describes one scoring action shown in a competition and makes actions sortable for display.
 */
package ata.squid.core.models.competition;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;
import java.text.Collator;

public class CompetitionAction extends Model implements Comparable, Serializable {

    public String nameId;
    public int maxPoints;
    public String points;
    public String description;
    public int sortRank;
    @JsonModel.Optional
    public int classId;

    @Override
    public int compareTo(Object another) {
        CompetitionAction comp = (CompetitionAction) another;

        // Sorts by sortRank ascending first. On a tie, points are compared with the arguments
        // swapped, so points that collate later come first; description breaks the last tie.
        int sort = comp.sortRank;
        String points = comp.points;
        if (this.sortRank != sort) {
            return this.sortRank - sort;
        } else if (this.points != points) {
            return Collator.getInstance().compare(points, this.points);
        } else {
            return this.description.compareTo(comp.description);
        }

    }
}
