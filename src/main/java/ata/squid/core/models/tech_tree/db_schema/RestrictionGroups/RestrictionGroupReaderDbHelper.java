/*
 * Reads and writes rows of the restriction_groups SQLite table through the shared DbHelper
 * database, relating restriction groups to layer and location pairs. getRestrictionGroups builds
 * one group's active rows into a layer-to-locations map and keeps it in a static cache.
 * getRestrictionGroupsFromPlacement goes the other way: it lists the ids of active groups at one
 * layer and location, and it always queries, with no cache. writeJSONArray inserts or replaces
 * rows from JSON objects. Only writeJSONArray is synchronized, while all three methods share the
 * plain HashMap cache.
 */
package ata.squid.core.models.tech_tree.db_schema.RestrictionGroups;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ata.squid.core.models.tech_tree.db_schema.DbHelper;
import ata.squid.core.models.tech_tree.db_schema.Items.RestrictionGroupContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RestrictionGroupReaderDbHelper {

    /**
     * Keyed by restriction group id; writeJSONArray drops the entry of every group it writes rows
     * for, so the next read queries the table again.
     */
    private static Map<Integer, Map<Integer, Set<Integer>>> restrictionGroupsCache = new HashMap<>();

    private RestrictionGroupReaderDbHelper() {}

    /**
     * Returns the active locations of a restriction group, keyed by layer.
     * Results are cached per restriction group.
     */
    public static Map<Integer, Set<Integer>> getRestrictionGroups(int restrictionGroup) {
        // do we have a cached restriction group?
        if (restrictionGroupsCache.containsKey(restrictionGroup)) {
            // Returns the very map instance held in the cache, so a caller that changes it changes
            // what every later caller receives for this group.
            return restrictionGroupsCache.get(restrictionGroup);
        }

        StringBuilder select = new StringBuilder();
        select.append("SELECT ");
        select.append(RestrictionGroupContract.Column.LAYER.name);
        select.append(",");
        select.append(RestrictionGroupContract.Column.LOCATION.name);
        select.append(" FROM ");
        select.append("restriction_groups");
        select.append(" WHERE ");
        select.append(RestrictionGroupContract.Column.RESTRICTION_GROUP.name);
        select.append(" = ");
        // The id is an int appended straight into the SQL, so the query needs no bind arguments
        // and rawQuery gets null for them.
        select.append(restrictionGroup);
        select.append(" AND ");
        select.append(RestrictionGroupContract.Column.ACTIVE.name);
        select.append(" = 1");
        Cursor cursor = DbHelper.getInstance().db.rawQuery(select.toString(), null);

        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty map is built and cached.
        cursor.moveToFirst();
        Map<Integer, Set<Integer>> restrictionGroups = new HashMap<>();
        while (!cursor.isAfterLast()) {
            int layer = cursor.getInt(cursor.getColumnIndex(RestrictionGroupContract.Column.LAYER.name));
            int location = cursor.getInt(cursor.getColumnIndex(RestrictionGroupContract.Column.LOCATION.name));

            // Rows are grouped by layer, for example (layer 1, location 5), (1, 7) and (2, 5) give
            // {1: {5, 7}, 2: {5}}; a repeated location collapses in its set.
            if (!restrictionGroups.containsKey(layer)) {
                restrictionGroups.put(layer, new HashSet<Integer>());
            }

            restrictionGroups.get(layer).add(location);
            cursor.moveToNext();
        }

        cursor.close();

        // An empty result is cached too, so a group with no active rows is not queried again until
        // writeJSONArray writes rows for it.
        restrictionGroupsCache.put(restrictionGroup, restrictionGroups);

        return restrictionGroups;
    }

    /**
     * Lists the ids of groups with an active row at this exact layer and location, with one entry
     * per matching row in cursor order, read fresh from the table on every call.
     */
    public static List<Integer> getRestrictionGroupsFromPlacement(int layer, int location) {
        StringBuilder select = new StringBuilder();
        select.append("SELECT ");
        select.append(RestrictionGroupContract.Column.RESTRICTION_GROUP.name);
        select.append(" FROM ");
        select.append("restriction_groups");
        select.append(" WHERE ");
        select.append(RestrictionGroupContract.Column.LAYER.name);
        select.append(" = ");
        select.append(layer);
        select.append(" AND ");
        select.append(RestrictionGroupContract.Column.LOCATION.name);
        select.append(" = ");
        select.append(location);
        select.append(" AND ");
        select.append(RestrictionGroupContract.Column.ACTIVE.name);
        select.append(" = 1");
        Cursor cursor = DbHelper.getInstance().db.rawQuery(select.toString(), null);

        cursor.moveToFirst();
        List<Integer> restrictionGroupIds = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            restrictionGroupIds.add(cursor.getInt(
                    cursor.getColumnIndex(RestrictionGroupContract.Column.RESTRICTION_GROUP.name)));
            cursor.moveToNext();
        }

        cursor.close();

        return restrictionGroupIds;
    }

    /**
     * Each object needs restriction_group, world, location and active; a missing or mistyped key
     * throws JSONException mid-loop, leaving rows before it already written and their cache
     * entries evicted.
     */
    public synchronized static void writeJSONArray(List<JSONObject> restrictionGroups) throws JSONException {
        for (int i = 0; i < restrictionGroups.size(); i++) {
            JSONObject restrictionGroup = restrictionGroups.get(i);
            int restrictionGroupID = restrictionGroup.getInt("restriction_group");
            int world = restrictionGroup.getInt("world");
            int location = restrictionGroup.getInt("location");
            boolean active = restrictionGroup.getBoolean("active");

            ContentValues values = new ContentValues();
            values.put(RestrictionGroupContract.Column.RESTRICTION_GROUP.name, restrictionGroupID);
            // The JSON world value is stored in the layer column that the readers group and filter
            // by.
            values.put(RestrictionGroupContract.Column.LAYER.name, world);
            values.put(RestrictionGroupContract.Column.LOCATION.name, location);
            // The boolean is stored as 1 or 0 in SQLite, which is what the ACTIVE = 1 filters in
            // both readers match.
            values.put(RestrictionGroupContract.Column.ACTIVE.name, active);
            // With CONFLICT_REPLACE, a row that clashes with a table constraint replaces the
            // existing row instead of making the insert fail.
            DbHelper.getInstance().db.insertWithOnConflict(
                    "restriction_groups",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            restrictionGroupsCache.remove(restrictionGroupID);
        }
    }

}
