/*
 * Reads tech tree items from the local SQLite database into Item models, and writes downloaded
 * item JSON back into it. Most lookups first collect ids with a small query. Each id is then
 * resolved through getItem, which loads the full row, merges its optionals JSON into the other
 * columns, and caches the built Item in a static map shared by every caller. Several lookups also
 * keep their id lists in static maps so that later calls skip the query, and no shown code clears
 * any of these caches. Writes go through writeJSONArray, which upserts item rows and rewrites each
 * item's location and restriction group rows in one transaction.
 */
package ata.squid.core.models.tech_tree.db_schema.Items;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.db_schema.DbField;
import ata.squid.core.models.tech_tree.db_schema.DbHelper;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemReaderDbHelper{

    /**
     * Built items keyed by id. Only successful loads in getItem fill this map, so an id that
     * failed to load is queried again on every call.
     */
    private static HashMap<Integer, Item> itemsCache = new HashMap<Integer, Item>();
    /**
     * Item ids per base id, filled by getItemsWithBaseId. The items themselves are still resolved
     * through getItem on each call.
     */
    private static HashMap<Integer, List<Integer>> baseIdToItemIds = new HashMap<Integer, List<Integer>>();
    /**
     * Cached ids per sort type; only the full list from a call with only_active false is stored,
     * and the active filter is applied when reading it.
     */
    private static HashMap<Item.SortType, List<Integer>> sortTypeIdToItemIds = new HashMap<Item.SortType, List<Integer>>();
    /**
     * Keyed by world and location joined with an underscore; for example, world 3 and location 7
     * give the key "3_7".
     */
    private static HashMap<String, List<Integer>> equipmentIdToItemIds = new HashMap<String, List<Integer>>();
    /**
     * Ids of active giftable items. An empty list counts as not yet loaded, so if there are no
     * giftable items the query runs on every call.
     */
    private static ArrayList<Integer> giftableItems = new ArrayList<Integer>();

    private ItemReaderDbHelper() {}

    /**
     * Keeps only the ids whose row is active by putting them into an IN clause as a comma list;
     * for example, [4, 9] gives "in ( 4,9 )". Rows come back in the database's order, which need
     * not match the input order.
     */
    public static ImmutableList<Item> getActiveItems(List<Integer> ids) {
        String id_list = Stream.of(ids).map(id -> id.toString()).collect(Collectors.joining(","));
        String query = "SELECT "
                + ItemContract.Column.ID.name
                + " FROM "
                + "counterunit"
                + " WHERE "
                + ItemContract.Column.ACTIVE.name
                + " = 1 and " + ItemContract.Column.ID.name + " in ( %s )";

        query = String.format(query, id_list);

        Cursor itemCursor = DbHelper.getInstance().db.rawQuery(query, null);
        itemCursor.moveToFirst();

        ArrayList<Integer> activeItems = new ArrayList<Integer>();

        while(!itemCursor.isAfterLast()) {
            int item_id = itemCursor.getInt(itemCursor.getColumnIndex(ItemPositionContract.Column.ID.name));
            activeItems.add(item_id);

            itemCursor.moveToNext();
        }

        itemCursor.close();

        return ImmutableList.copyOf(getItems(activeItems));
    }

    /**
     * Collects ids of active avatar rows. If reading fails, the error is logged and the ids read
     * so far are returned.
     */
    public static Collection<Integer> getAvatarIds() {
        String query = "SELECT "
                + ItemContract.Column.ID.name
                + " FROM "
                + "counterunit"
                + " WHERE "
                + ItemContract.Column.SORT_TYPE.name + " = " + Item.SortType.toInt(Item.SortType.AVATAR)
                + " and active = 1";

        Cursor itemCursor = DbHelper.getInstance().db.rawQuery(query, null);

        ArrayList<Integer> avatarIds = new ArrayList<Integer>();

        try {

            itemCursor.moveToFirst();

            while(!itemCursor.isAfterLast()) {
                int item_id = itemCursor.getInt(itemCursor.getColumnIndex(ItemContract.Column.ID.name));
                avatarIds.add(item_id);

                itemCursor.moveToNext();
            }
        } catch (Exception e) {
            String exc = "Error retrieving tech tree items for sort type " + Item.SortType.AVATAR + " Error message is: " + e.getMessage();
            DebugLog.e(exc, new Exception(exc));
        } finally {
            itemCursor.close();
        }

        return avatarIds;
    }

    public static List<Integer> getEquipmentIds(int world_id, int location_id){

        // A cached list is returned as is, without a query, even if the table has changed since it
        // was stored.
        if(equipmentIdToItemIds.containsKey("" + world_id + "_" + location_id)) {
            return equipmentIdToItemIds.get("" + world_id + "_" + location_id);
        }

        String query = "SELECT "
                + ItemPositionContract.Column.ID.name
                + " FROM "
                + "item_locations"
                + " WHERE "
                + ItemPositionContract.Column.LAYER.name
                + " = "
                + world_id
                + " AND "
                + ItemPositionContract.Column.LOCATION.name
                + " = "
                + location_id;

        Cursor equipmentCursor = DbHelper.getInstance().db.rawQuery(query, null);
        equipmentCursor.moveToFirst();
        List<Integer> equipmentIds = new ArrayList<>();

        while(!equipmentCursor.isAfterLast()) {
            int equipmentId = equipmentCursor.getInt(equipmentCursor.getColumnIndex(ItemPositionContract.Column.ID.name));
            equipmentIds.add(equipmentId);

            equipmentCursor.moveToNext();
        }

        equipmentCursor.close();

        // The same list object is stored and returned, so a caller that changes the returned list
        // also changes what later calls receive.
        equipmentIdToItemIds.put("" + world_id + "_" + location_id, equipmentIds);
        return equipmentIds;
    }

    public static ImmutableList<Item> getEquipmentItems(int world_id, int location_id){
        return ImmutableList.copyOf(getItems(getEquipmentIds(world_id, location_id)));
    }

    public static List<Item> getGiftableItems() {
        // On a cache hit, the stored ids go back through getItem, so the Item objects come from
        // the item cache.
        if(giftableItems.size() != 0) {
            return getItems(giftableItems);
        }

        List<Item> giftableItems = new LinkedList<>();
        String query = "SELECT "
                + ItemContract.Column.ID.name
                + " FROM "
                + "counterunit"
                + " WHERE "
                + ItemContract.Column.GIFT.name
                + " = 1 ";


        Cursor itemCursor = DbHelper.getInstance().db.rawQuery(query, null);
        itemCursor.moveToFirst();

        while(!itemCursor.isAfterLast()) {
            int item_id = itemCursor.getInt(itemCursor.getColumnIndex(ItemContract.Column.ID.name));

            Item invItem = getItem(item_id);
            // Inactive giftable items are neither returned nor cached. The static list is filled
            // inside this same loop, which is why the local list shadows its name.
            if(invItem.isActive()) {
                giftableItems.add(invItem);
                ItemReaderDbHelper.giftableItems.add(item_id);
            }

            itemCursor.moveToNext();
        }

        itemCursor.close();
        return giftableItems;
    }

    public static Item getItem(Integer item_id) {
        // Ids of zero or below give null rather than a placeholder, so lists built through
        // getItems can hold null entries.
        if(item_id <= 0) {
            DebugLog.e("Retrieving nonexistent item_id 0", new Exception("Retrieving nonexistent item_id 0"));
            return null;
        }
        if(itemsCache.containsKey(item_id)) {
            return itemsCache.get(item_id);
        }

        String query = "SELECT * FROM counterunit WHERE ID = ?";

        Cursor itemCursor = DbHelper.getInstance().db.rawQuery(query, new String[]{item_id.toString()});
        Item item;
        try {
            // If no row matches, reading from the cursor throws CursorIndexOutOfBoundsException,
            // which the catch below handles.
            itemCursor.moveToFirst();
            item = readCursorLineToItem(itemCursor);
            itemsCache.put(item_id, item);
        } catch(JSONException | CursorIndexOutOfBoundsException | ModelException e) {
            // The row count and database version feed only the log message.
            int rows = getItemsRowCout();
            String exc = "Cannot retrieve tech tree item id: " + item_id + " counterunit row count: " + rows + " techtree db version is: " + DbHelper.getInstance().getVersion();
            DebugLog.e("Error getting tech tree item " + item_id);
            DebugLog.e(exc);

            // Remove bad techtree file
            SquidApplication.sharedApplication.techTree.removeCachedTechtreeFiles();

            // The placeholder is not put in itemsCache, so the next call for this id queries the
            // database again.
            item = new Item.NonexistentItem(item_id);
        } finally {
            itemCursor.close();
        }

        return item;
    }

    /**
     * Returns the item ids from the link table for rows in any of the given groups. An item that
     * belongs to two of the listed groups appears twice.
     */
    public static List<Integer> getItemIdsWithRestrictionGroups(List<Integer> restrictionGroupIds) {
        String restriction_groups = Stream.of(restrictionGroupIds).map(id -> id.toString()).collect(Collectors.joining(","));

        String query = "SELECT "
                + ItemRestrictionGroupContract.Column.ID.name
                + " FROM "
                + ItemRestrictionGroupContract.TABLE_NAME
                + " WHERE "
                + ItemRestrictionGroupContract.Column.RESTRICTION_GROUP.name + " in ( %s )";

        query = String.format(query, restriction_groups);

        Cursor itemRestrictionCursor = DbHelper.getInstance().db.rawQuery(query, null);
        itemRestrictionCursor.moveToFirst();

        ArrayList<Integer> ids = new ArrayList<>();

        while(!itemRestrictionCursor.isAfterLast()) {
            int restriction_id = itemRestrictionCursor.getInt(itemRestrictionCursor.getColumnIndex(ItemRestrictionGroupContract.Column.ID.name));
            ids.add(restriction_id);

            itemRestrictionCursor.moveToNext();
        }

        itemRestrictionCursor.close();

        return ids;
    }

    /**
     * Resolves each id in order through getItem, so the result has one entry per id, duplicates
     * included, and may hold nulls or NonexistentItem placeholders.
     */
    public static List<Item> getItems(List<Integer> item_ids) {
         List<Item> items = new ArrayList<>();
        for(Integer item_id : item_ids) {
            items.add(getItem(item_id));
        }
        return items;
    }

    /**
     * Passes only_active as false, so the first call for a sort type caches every id of that type.
     */
    public static Collection<Item> getItemsForSortType(Item.SortType sort_type) {
        return getItemsForSortType(sort_type, false);
    }

    /**
     * No cache is kept here; each call queries the table and resolves every id through getItem.
     */
    public static List<Item> getItemsOfType(Item.Type item_type) {
        List<Item> items = new ArrayList<>();
        String query = "SELECT "
                + ItemContract.Column.ID.name
                + " FROM "
                + "counterunit"
                + " WHERE "
                + ItemContract.Column.TYPE.name
                + " = "
                + Item.Type.toInt(item_type);

        Cursor itemCursor = DbHelper.getInstance().db.rawQuery(query, null);
        itemCursor.moveToFirst();

        ArrayList<Integer> item_ids = new ArrayList<>();

        while(!itemCursor.isAfterLast()) {
            int item_id = itemCursor.getInt(itemCursor.getColumnIndex(ItemContract.Column.ID.name));
            item_ids.add(item_id);
            items.add(getItem(item_id));

            itemCursor.moveToNext();
        }

        itemCursor.close();
        return items;
    }

    public static int getItemsRowCout() {
        String query = "SELECT COUNT(*) FROM counterunit";
        Cursor itemCursor = DbHelper.getInstance().db.rawQuery(query, null);
        itemCursor.moveToFirst();

        int rows = itemCursor.getInt(0);
        itemCursor.close();

        return rows;
    }

    /**
     * After the first call for a base id, only its id list is reused, and the items are rebuilt
     * through getItem.
     */
    public static List<Item> getItemsWithBaseId(int base_id) {
        if(baseIdToItemIds.containsKey(base_id)) {
            return getItems(baseIdToItemIds.get(base_id));
        }
        List<Item> items = new ArrayList<>();
        String query = "SELECT "
                + ItemContract.Column.ID.name
                + " FROM "
                + "counterunit"
                + " WHERE "
                + ItemContract.Column.BASE_ID.name
                + " = "
                + base_id;

        Cursor itemCursor = DbHelper.getInstance().db.rawQuery(query, null);
        itemCursor.moveToFirst();

        ArrayList<Integer> item_ids = new ArrayList<>();

        while(!itemCursor.isAfterLast()) {
            int item_id = itemCursor.getInt(itemCursor.getColumnIndex(ItemContract.Column.ID.name));
            item_ids.add(item_id);
            items.add(getItem(item_id));

            itemCursor.moveToNext();
        }

        baseIdToItemIds.put(base_id, item_ids);

        itemCursor.close();
        return items;
    }

    /**
     * Expects the cursor to sit on a row. Every regular column is read as a string, then each
     * optional key is copied in, overwriting any regular column of the same name. Model.create
     * then builds the Item from that JSON.
     */
    private static Item readCursorLineToItem(Cursor item_cursor) throws JSONException, ModelException {
        JSONObject jItem = new JSONObject();
        // Fill the non-optional fields
        List<DbField> fields = DbHelper.getFields(ItemContract.Column.class);
        for (DbField item_field : fields) {
            if (item_field == ItemContract.Column.OPTIONALS_JSON) {
                continue;
            }
            jItem.put(item_field.name, item_cursor.getString(item_cursor.getColumnIndex(item_field.name)));
        }
        // Fill the optional fields
        String optional_json = item_cursor.getString(item_cursor.getColumnIndex(ItemContract.Column.OPTIONALS_JSON.name));
        // The stored optionals text must be a JSON object; otherwise a JSONException is thrown,
        // which getItem catches.
        JSONObject optionals = new JSONObject(optional_json);
        Iterator<String> optionals_iterator = optionals.keys();
        while (optionals_iterator.hasNext()) {
            String optional_key = optionals_iterator.next();
            jItem.put(optional_key, optionals.get(optional_key));
        }

        return Model.create(Item.class, jItem);
    }

    /**
     * Splits one item's JSON into row values ordered by column_index_map. Every key that is not
     * optional must be a column in that map. Columns absent from the JSON stay null. As a side
     * effect, it replaces the item's rows in item_locations and the restriction group table.
     */
    private static String[] writeJSON(JSONObject item_json, HashMap<String, Integer> column_index_map, int num_columns) throws JSONException {
        /* Add the optionals to the optional field, add the mandatory to the mandatory field */
        JSONObject optional_fields = new JSONObject();
        String[] column_values = new String[num_columns];

        // Extracting items
        Iterator<String> items_iterator = item_json.keys();
        while(items_iterator.hasNext()) {
            String key = items_iterator.next();
            Object value = item_json.get(key);
            // Optional keys are gathered into one JSON object stored in the optionals_json column
            // instead of getting their own columns.
            if (ItemContract.Column.isOptional(key)) {
                optional_fields.put(key, value);
                continue;
            }
            if (ItemContract.isBooleanField(key)) {
                // db reads these in as booleans
                Boolean value_b = (value.toString().equals("true"));
                column_values[column_index_map.get(key)] = (value_b) ? "1" : "0";
            } else {
                // A JSON null prints as "null" and is kept as that text, which writeJSONArray
                // turns into SQL NULL. A string value "null" is treated the same way.
                if (value.toString().equals("null")) {
                    column_values[column_index_map.get(key)] = "null";
                } else {
                    column_values[column_index_map.get(key)] = value.toString();
                }
            }
        }

        // Written even when there are no optional keys, in which case it holds "{}".
        column_values[column_index_map.get("optionals_json")] = optional_fields.toString();

        // getJSONArray throws if the key is missing, so each item JSON must carry both
        // "restrictions" and "restriction_groups".
        JSONArray restrictions_json = item_json.getJSONArray("restrictions");
        // An empty array leaves the item's existing location rows untouched; a non-empty one
        // deletes them all and inserts the new set.
        if(restrictions_json.length() > 0) {
            long item_id = item_json.getInt("id");
            String deleteRestrictions = "DELETE FROM item_locations WHERE " + ItemPositionContract.Column.ID.name + " = " + item_id;
            DbHelper.getInstance().db.execSQL(deleteRestrictions);
            for (int i = 0; i < restrictions_json.length(); i++) {
                JSONObject json = restrictions_json.getJSONObject(i);
                int world_id = json.getInt("world");
                int location_id = json.getInt("location");

                ContentValues contentValues = new ContentValues();
                contentValues.put(ItemPositionContract.Column.ID.name, item_id);
                contentValues.put(ItemPositionContract.Column.LAYER.name, world_id);
                contentValues.put(ItemPositionContract.Column.LOCATION.name, location_id);

                DbHelper.getInstance().db.insert("item_locations", null, contentValues);
            }
        }

        // Same rule as for locations: only a non-empty list replaces the item's existing group
        // links.
        JSONArray restriction_group_json = item_json.getJSONArray("restriction_groups");
        if(restriction_group_json.length() > 0) {
            long item_id = item_json.getInt("id");
            String deleteRestrictions = "DELETE FROM " + ItemRestrictionGroupContract.TABLE_NAME + " WHERE " + ItemRestrictionGroupContract.Column.ID.name + " = " + item_id;
            DbHelper.getInstance().db.execSQL(deleteRestrictions);
            for (int i = 0; i < restriction_group_json.length(); i++) {
                long rest_group_id = restriction_group_json.getLong(i);

                ContentValues contentValues = new ContentValues();
                contentValues.put(ItemRestrictionGroupContract.Column.ID.name, item_id);
                contentValues.put(ItemRestrictionGroupContract.Column.RESTRICTION_GROUP.name, rest_group_id);

                DbHelper.getInstance().db.insert(ItemRestrictionGroupContract.TABLE_NAME, null, contentValues);
            }
        }

        return column_values;
    }

    /**
     * Synchronized so that two callers cannot interleave transactions on the shared database. All
     * items go into one multi-row INSERT OR REPLACE, so a row with an existing key is replaced as
     * a whole.
     */
    public static synchronized void writeJSONArray(List<JSONObject> items_json) throws JSONException {

        // The transaction opens before writeJSON runs, so its deletes and inserts on the side
        // tables commit or roll back together with the item rows.
        DbHelper.getInstance().db.beginTransaction();

        HashMap<String, Integer> column_index_map = new HashMap<>();
        List<DbField> fields = DbHelper.getFields(ItemContract.Column.class);
        // Column order here sets the index of each column in column_index_map, which writeJSON
        // uses to place values.
        String insert_contract_query = "INSERT OR REPLACE INTO counterunit ( " + fields.get(0).name;
        column_index_map.put(fields.get(0).name, 0);
        for (int i = 1; i < fields.size(); i++) {
            insert_contract_query += ", " + fields.get(i).name;
            column_index_map.put(fields.get(i).name, i);
        }
        insert_contract_query += ") VALUES ";

        StringBuilder sqlStringBuilder = new StringBuilder(insert_contract_query);

        try {
            for (JSONObject json : items_json) {
                sqlStringBuilder.append("(");
                String[] column_values = writeJSON(json, column_index_map, fields.size());
                // Every column except the last is followed by ", "; the last one is written after
                // the loop without a separator.
                for (int i = 0; i < fields.size() - 1; ++i) {
                    if (column_values[i] == null || column_values[i].equals("null")) {
                        sqlStringBuilder.append("NULL, ");
                    } else {
                        // appendEscapedSQLString wraps the value in single quotes and doubles any
                        // quote inside it.
                        DatabaseUtils.appendEscapedSQLString(sqlStringBuilder, column_values[i]);
                        sqlStringBuilder.append(", ");
                    }
                }
                if (column_values[fields.size() - 1] == null || column_values[fields.size() - 1].equals("null")) {
                    sqlStringBuilder.append("NULL");
                } else {
                    DatabaseUtils.appendEscapedSQLString(sqlStringBuilder, column_values[fields.size() - 1]);
                }
                sqlStringBuilder.append("), ");
            }

            // Swaps the trailing ", " after the last row tuple for ";". For two items, "VALUES (a,
            // b), (c, d), " becomes "VALUES (a, b), (c, d);".
            sqlStringBuilder.replace(sqlStringBuilder.length() - 2, sqlStringBuilder.length(), ";");

            SQLiteStatement transaction = DbHelper.getInstance().db.compileStatement(sqlStringBuilder.toString());
            transaction.executeInsert();

            DbHelper.getInstance().db.setTransactionSuccessful();
        } catch (SQLException e) {
            DebugLog.e("Error writing tech tree updates. Error message is: " + e.getMessage(), e);
            // The error is rethrown after logging. Because setTransactionSuccessful was not
            // reached, endTransaction in finally rolls everything back, and the same happens for a
            // JSONException.
            throw e;
        } finally {
            // endTransaction is called only while the database is open and a transaction is
            // active.
            if(DbHelper.getInstance().db.isOpen() && DbHelper.getInstance().db.inTransaction()) {
                DbHelper.getInstance().db.endTransaction();
            }
        }
    }

    public static Collection<Item> getItemsForSortType(Item.SortType sort_type, boolean only_active) {
        // A cache hit still filters by the model's isActive, since the cached list holds every id
        // of the sort type.
        if(sortTypeIdToItemIds.containsKey(sort_type)) {
            List<Item> unfilteredItems = getItems(sortTypeIdToItemIds.get(sort_type));
            ArrayList<Item> filteredItems = new ArrayList<>();

            for(Item item : unfilteredItems){
                if (only_active && !item.isActive()) {
                    continue;
                }

                filteredItems.add(item);
            }

            return filteredItems;
        }

        List<Item> items = new LinkedList<>();
        String query;
        // With only_active set, the SQL filters on the active column, and the loop below filters
        // again on the model's isActive.
        if (only_active) {
           query = "SELECT "
                    + ItemContract.Column.ID.name
                    + " FROM "
                    + "counterunit"
                    + " WHERE "
                    + ItemContract.Column.SORT_TYPE.name
                    + " = "
                    + Item.SortType.toInt(sort_type)
                    + " and active = 1";
        } else {
            query = "SELECT "
                    + ItemContract.Column.ID.name
                    + " FROM "
                    + "counterunit"
                    + " WHERE "
                    + ItemContract.Column.SORT_TYPE.name
                    + " = "
                    + Item.SortType.toInt(sort_type);
        }
        Cursor itemCursor = DbHelper.getInstance().db.rawQuery(query, null);
        ArrayList<Integer> item_ids = new ArrayList<>();
        try {
            itemCursor.moveToFirst();

            while (!itemCursor.isAfterLast()) {
                int item_id = itemCursor.getInt(itemCursor.getColumnIndex(ItemContract.Column.ID.name));
                item_ids.add(item_id);

                itemCursor.moveToNext();
            }

            List<Item> sortedItems = getItems(item_ids);
            // Holds every id kept by the loop below; when only_active is false, that is every id
            // of the sort type.
            ArrayList<Integer> activeItemsIds = new ArrayList<>();
            for(Item item : sortedItems){
                if (only_active && !item.isActive()) {
                    continue;
                }

                items.add(item);
                activeItemsIds.add(item.id);
            }

            // Only the unfiltered ids are cached for this sort type.
            if (!only_active) {
                sortTypeIdToItemIds.put(sort_type, activeItemsIds);
            }

        } catch(Exception e) {
            // Any failure is logged, and the method then returns the items added so far, possibly
            // none.
            String exc = "Error retrieving tech tree items for sort type " + sort_type + " Error message is: " + e.getMessage();
            DebugLog.e(exc, new Exception(exc));
        } finally {
            itemCursor.close();
        }

        return items;
    }
}
