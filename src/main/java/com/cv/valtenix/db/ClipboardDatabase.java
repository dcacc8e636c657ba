/*
 * Stores clipboard copies, text templates, tags and template-tag links in one SQLite database, and
 * passes many of its changes on to CloudSync2 next to the local write. A single ClipboardDatabase
 * is shared through getInstance, and every method outside onCreate and onUpgrade reaches SQLite
 * through getDatabase, which caches one writable handle. Besides the direct delete methods, items
 * move through a deleted column: 0 is selected as active, 1 is set by the trash methods, and 2 is
 * set by purgeExpiredTrash after 30 days; the empty-trash methods then remove rows with 1 or 2.
 * Read methods turn cursor rows into beans, and the search methods build SQL text from filters
 * plus an ORDER BY chosen by the SORT_BY preference.
 */
package com.cv.valtenix.db;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.valtenix.app.R;
import com.cv.valtenix.model.CopyBean;
import com.cv.valtenix.model.SearchCriteriaBean;
import com.cv.valtenix.model.TagBean;
import com.cv.valtenix.model.TemplateTextBean;
import com.cv.valtenix.model.TrashBean;
import com.cv.valtenix.views.CloudSync2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android calls onCreate when the database file is first opened and onUpgrade when
 * DATABASE_VERSION is higher than the stored version; the private constructor leaves getInstance
 * as the only way to obtain a helper.
 */
public class ClipboardDatabase extends SQLiteOpenHelper {

    /**
     * Application context handed to the helper; onCreate uses it for sample strings and the color
     * array, and the readers use it to resolve R.color.white for rows whose color is NULL.
     */
    private SMCApp app = null;
    /**
     * Writable handle filled lazily by getDatabase, or by onCreate with the database being
     * created; it belongs to the instance, so closeInstance discards it together with the
     * instance.
     */
    private SQLiteDatabase database = null;
    /**
     * Process-wide helper built on first getInstance call and cleared again by closeInstance.
     */
    private static ClipboardDatabase instance = null;
    // Database Version
    private static final int DATABASE_VERSION = 14;
    // Database Name
    private static final String DATABASE_NAME = "CopyManager";

    /**
     * The helper always opens the database named CopyManager at DATABASE_VERSION; raising the
     * version requires a matching "if (oldVersion < N)" block in onUpgrade.
     */
    private ClipboardDatabase(SMCApp application) {
        super(application, DATABASE_NAME, null, DATABASE_VERSION);
        this.app = application;
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot both see null and build
     * two helpers on the same file; after closeInstance the next call builds a fresh one.
     */
    public static synchronized ClipboardDatabase getInstance() {
        if (instance == null)
            instance = new ClipboardDatabase(SMCApp.getInstance());

        return instance;
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The seeding below calls insertCopy, saveTemplate and insertTag, which all go through
        // getDatabase; storing the handle first means getDatabase returns it instead of calling
        // getWritableDatabase again from inside onCreate, which SQLiteOpenHelper rejects as a
        // recursive open.
        this.database = db;
        // creating required tables
        String CREATE_COPY_TABLE = "CREATE TABLE " + SCHEMA.TABLE_COPY + "("
                + SCHEMA.KEY_ID + " INTEGER PRIMARY KEY,"
                + SCHEMA.COLUMN_COPY + " TEXT,"
                + SCHEMA.COLUMN_COPY_ITEM_TYPE + " TEXT,"
                + SCHEMA.COLUMN_COLOR + " INTEGER,"
                + SCHEMA.COLUMN_EXTRA_INFO + " string,"
                + SCHEMA.COLUMN_ITEM_SEQUENCE + " INTEGER DEFAULT 99999,"
                + SCHEMA.COLUMN_DELETED + " INTEGER DEFAULT 0,"
                + SCHEMA.COLUMN_SYNCED + " INTEGER DEFAULT 0,"
                + SCHEMA.COLUMN_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP "
                + " )";
        // Templates carry a header and body, a type, a color, an extra_info string that the code
        // fills with the update timestamp, the deleted state, the field1 column (COLUMN_FILE_ID),
        // a manual order position and a synced flag.
        String CREATE_TEMPLATE_TABLE = "CREATE TABLE " + SCHEMA.TABLE_TEMPLATE + "("
                + SCHEMA.KEY_ID + " INTEGER PRIMARY KEY,"
                + SCHEMA.COLUMN_TEXT_HEADER + " TEXT,"
                + SCHEMA.COLUMN_DATA + " TEXT,"
                + SCHEMA.COLUMN_TEMPLATE_ITEM_TYPE + " TEXT,"
                + SCHEMA.COLUMN_COLOR + " INTEGER,"
                + SCHEMA.COLUMN_EXTRA_INFO + " string,"
                + SCHEMA.COLUMN_DELETED + " INTEGER DEFAULT 0,"
                + SCHEMA.COLUMN_FILE_ID + " TEXT,"
                + SCHEMA.COLUMN_ITEM_SEQUENCE + " INTEGER DEFAULT 99999,"
                + SCHEMA.COLUMN_SYNCED + " INTEGER DEFAULT 0,"
                + SCHEMA.COLUMN_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP "
                + " )";
        // Unlike the item tables, item_tag declares color as TEXT; getAllTags reads it back with
        // getString.
        String CREATE_TAG_TABLE = "CREATE TABLE " + SCHEMA.TABLE_ITEM_TAG + "("
                + SCHEMA.KEY_ID + " INTEGER PRIMARY KEY,"
                + SCHEMA.TAG_NAME + " TEXT ,"
                + SCHEMA.COLUMN_DELETED + " INTEGER DEFAULT 0,"
                + SCHEMA.COLUMN_COLOR + " TEXT,"
                + SCHEMA.TAG_SETTING + " TEXT )";

        // The link table has a composite primary key on (tag_id, template_id), so one pair can
        // exist only once and the CONFLICT_REPLACE inserts in addTagToTemplate and
        // linkTagToTemplate overwrite an existing pair.
        String CREATE_TEMPLATE_TAG_CONJ_TABLE = "CREATE TABLE " + SCHEMA.TABLE_TEMPLATE_TAG_CONJ + "("
                + SCHEMA.COLUMN_TAG_ID + " INTEGER ,"
                + SCHEMA.COLUMN_TEMPLATE_ID + " INTEGER ,"
                + SCHEMA.COLUMN_DELETED + " INTEGER DEFAULT 0,"
                + "PRIMARY KEY (" + SCHEMA.COLUMN_TAG_ID + ", " + SCHEMA.COLUMN_TEMPLATE_ID + ")"

                + " )";
        // All four tables are created before the sample rows below, because the seeding writes
        // into them.
        db.execSQL(CREATE_COPY_TABLE);
        db.execSQL(CREATE_TEMPLATE_TABLE);
        db.execSQL(CREATE_TAG_TABLE);
        db.execSQL(CREATE_TEMPLATE_TAG_CONJ_TABLE);


        // Sample colors come from the card_view_color string array; Color.parseColor throws
        // IllegalArgumentException if an entry is not a color string it understands, which would
        // abort onCreate.
        Resources res = app.getResources();
        String[] mNoteColors = res.getStringArray(R.array.card_view_color);
        // One bean is reused for the three sample clips, so the item type of 4 set here stays on
        // all three while text and color change between inserts.
        CopyBean copyBean = new CopyBean();
        copyBean.setId(1463312788476L);
        copyBean.setCopyText(app.getString(R.string.startup_sample1));
        copyBean.setCopyItemType(4);
        // insertCopy reuses the id of an existing row with the same text, stamps the dates and may
        // trim, so each sample goes through the same path as a real copy, including the
        // CloudSync2.saveCopy call.
        insertCopy(copyBean);

        copyBean.setId(1463312788477L);
        copyBean.setCopyText(app.getString(R.string.startup_sample2));
        copyBean.setColor(Color.parseColor(mNoteColors[0]));
        insertCopy(copyBean);
        copyBean.setId(1463312788478L);
        copyBean.setCopyText(app.getString(R.string.startup_sample3));
        // A color of 0 is matched by the white color filter in the search methods, which treat 0,
        // NULL and white alike.
        copyBean.setColor(0);
        insertCopy(copyBean);


        // Templates are seeded the same way with one reused bean; the type of 4 set below carries
        // over to all three.
        TemplateTextBean templateTxtBean = new TemplateTextBean();
        templateTxtBean.setId(1463312788480L);
        templateTxtBean.setTemplateText(app.getString(R.string.startup_sample4));
        templateTxtBean.setTemplateTextHeader(app.getString(R.string.startup_sample5));
        templateTxtBean.setTemplateTextType(4);
        // saveTemplate returns the row id it used, which is needed below to link the first
        // template to the new tag.
        long templateId = saveTemplate(templateTxtBean);
        TagBean tagBean = new TagBean();
        tagBean.setTagName(app.getString(R.string.personal));
        // insertTag gives the tag its own id and returns it, so the link below can join the two
        // ids.
        long tagId = insertTag(tagBean);
        // addTagToTemplate writes the (template, tag) pair and reports it to CloudSync2 as
        // "templateId__tagId".
        addTagToTemplate(templateId, tagId);



        templateTxtBean.setId(1463312788481L);
        templateTxtBean.setTemplateText(app.getString(R.string.startup_sample6));
        templateTxtBean.setTemplateTextHeader(app.getString(R.string.startup_sample7));
        // The second sample template uses the third entry of the color array, so the array must
        // hold at least three entries.
        templateTxtBean.setColor(Color.parseColor(mNoteColors[2]));
        saveTemplate(templateTxtBean);

        templateTxtBean.setId(1463312788482L);
        templateTxtBean.setTemplateText(app.getString(R.string.startup_sample8));
        templateTxtBean.setTemplateTextHeader(app.getString(R.string.title));
        templateTxtBean.setColor(0);
        saveTemplate(templateTxtBean);

    }

    /**
     * @param oldVersion - old schema version
     * @param newVersion - new schema version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version checks are independent ifs, not else-ifs, so an old database runs every
        // later block in turn; for example, upgrading from version 9 runs the blocks for 10, 11,
        // 12 and 14.
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE copy_items ADD COLUMN color INTEGER;");
            db.execSQL("ALTER TABLE copy_items ADD COLUMN extra_info string;");
            db.execSQL("ALTER TABLE template_items ADD COLUMN color INTEGER;");
            db.execSQL("ALTER TABLE template_items ADD COLUMN extra_info string;");
            // This tag table lacks the deleted and color columns; the version 12 block adds them,
            // so the two blocks must stay in this order.
            db.execSQL("CREATE TABLE " + SCHEMA.TABLE_ITEM_TAG + "("
                    + SCHEMA.KEY_ID + " INTEGER PRIMARY KEY,"
                    + SCHEMA.TAG_NAME + " TEXT ,"
                    + SCHEMA.TAG_SETTING + " TEXT )");

            // Same composite key as in onCreate; the deleted column of the link table is added
            // later, by the version 12 block.
            db.execSQL("CREATE TABLE " + SCHEMA.TABLE_TEMPLATE_TAG_CONJ + "("
                    + SCHEMA.COLUMN_TAG_ID + " INTEGER ,"
                    + SCHEMA.COLUMN_TEMPLATE_ID + " INTEGER ,"
                    + "PRIMARY KEY (" + SCHEMA.COLUMN_TAG_ID + ", " + SCHEMA.COLUMN_TEMPLATE_ID + ")"
                    + " )");

        }
        // Templates get their deleted column two versions before copies do; copy_items receives it
        // in the version 12 block.
        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE template_items ADD COLUMN deleted INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE template_items ADD COLUMN field1 TEXT;");
            // Short template ids are replaced only after the new columns exist, and the link table
            // is rewritten inside the same helper so links keep pointing at their template.
            migrateTemplateIds(db);
        }
        // The default of 99999 places existing rows after any row that updateCopySequence or
        // updateTemplateSequence has numbered, when sort option 6 orders by item_sequence
        // ascending.
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE copy_items ADD COLUMN item_sequence INTEGER DEFAULT 99999;");
            db.execSQL("ALTER TABLE template_items ADD COLUMN item_sequence INTEGER DEFAULT 99999;");
        }
        // These columns complete the soft-delete and sync bookkeeping for copies, tags and links,
        // matching what onCreate declares for new installs.
        if (oldVersion < 12) {
            db.execSQL("ALTER TABLE copy_items ADD COLUMN deleted INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE copy_items ADD COLUMN synced INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE template_items ADD COLUMN synced INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE item_tag ADD COLUMN deleted INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE item_tag ADD COLUMN color TEXT;");
            db.execSQL("ALTER TABLE template_tag_conj ADD COLUMN deleted INTEGER DEFAULT 0;");

        }
        // SQLite's 'utc' modifier treats the stored text as local time and shifts it to UTC, and
        // datetime() yields NULL for text it cannot parse, so both the date and extra_info columns
        // are rewritten for every row.
        if (oldVersion < 14) {
            db.execSQL(" update template_items set " + SCHEMA.COLUMN_DATE + "=datetime(" + SCHEMA.COLUMN_DATE + ",'utc') , " + SCHEMA.COLUMN_EXTRA_INFO + "=datetime(" + SCHEMA.COLUMN_EXTRA_INFO + ",'utc') ");
            db.execSQL(" update copy_items set " + SCHEMA.COLUMN_DATE + "=datetime(" + SCHEMA.COLUMN_DATE + ",'utc') , " + SCHEMA.COLUMN_EXTRA_INFO + "=datetime(" + SCHEMA.COLUMN_EXTRA_INFO + ",'utc') ");
        }
    }

    /**
     * Gives templates with ids of at most five digits a newly generated id.
     * @param db
     */
    private void migrateTemplateIds(SQLiteDatabase db) {
        // Any exception ends the migration silently, leaving the ids not yet visited as they were.
        try {
            String recentSql = "SELECT * FROM " + SCHEMA.TABLE_TEMPLATE + " ORDER BY " + SCHEMA.COLUMN_DATE + " DESC";
            Cursor cursor = db.rawQuery(recentSql, null);
            if (cursor.moveToFirst()) {
                do {
                    // The id is read as a Long and turned into its decimal string to measure its
                    // length.
                    Long oldId = cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID));
                    // Only ids of at most five digits are moved; for example 42 ("42", two
                    // characters) is replaced, while a six-digit or longer id is kept.
                    if (("" + oldId).length() > 5)
                        continue;
                    // Each replaced template gets a separate call to AppUtils.getCurrentTime for
                    // its new id.
                    Long newId = AppUtils.getCurrentTime();
                    ContentValues values = new ContentValues();
                    values.put(SCHEMA.KEY_ID, newId);
                    // The template row is updated in place by primary key, so the old id
                    // disappears from template_items.
                    db.update(ClipboardDatabase.SCHEMA.TABLE_TEMPLATE, values, SCHEMA.KEY_ID + "=" + oldId, null);
                    // The template's tag links follow it to the new id.
                    ContentValues linkValues = new ContentValues();
                    linkValues.put(SCHEMA.COLUMN_TEMPLATE_ID, newId);
                    // Links are updated with a bound argument so every link row of the old
                    // template id follows the template.
                    db.update(SCHEMA.TABLE_TEMPLATE_TAG_CONJ, linkValues, SCHEMA.COLUMN_TEMPLATE_ID + "=?", new String[]{"" + oldId});
                } while (cursor.moveToNext());
            }
            // The cursor is closed only when the loop finishes without an exception.
            cursor.close();
        } catch (Exception ex) {

        }

    }

    /**
     * Matches a column that is NULL or holds the empty string; for template_text it yields " (
     * template_text IS NULL OR template_text = '' )", which saveTemplate uses when the bean's
     * field is empty.
     */
    private String nullOrEmptyClause(String columnName) {
        return " ( " + columnName + " IS NULL OR " + columnName + " = '' )";
    }

    /**
     * Opens the writable database once and reuses it afterwards; onCreate may have filled the
     * field already, in which case no new open happens.
     */
    private SQLiteDatabase getDatabase() {
        if (database == null) {
            database = getWritableDatabase();
        }

        return database;
    }

    /**
     * Closes the shared helper and clears the static reference, so the next getInstance call
     * constructs and opens a new one.
     */
    public void closeInstance() {
        if (instance != null) {
            instance.close();
        }
        instance = null;
    }

    /**
     * Soft-deletes every copy beyond the 1000 newest by update_date, and reports the affected ids
     * to CloudSync2 first.
     */
    private void trimOldCopyItems() {
        List<Long> copyIdList = new ArrayList<>();
        /* Keep at most 1000 active records */
        SQLiteDatabase database = getDatabase();
        // The count covers every row of copy_items, whatever its deleted value.
        String countQuery = "SELECT count(*) FROM " + SCHEMA.TABLE_COPY;
        Cursor c = database.rawQuery(countQuery, null);
        if (c.moveToFirst()) {
            String countString = c.getString(0);
            int count = Integer.parseInt(countString);
            // Trimming starts only above 1000 rows; at exactly 1000 nothing is touched.
            if (count > 1000) {
                // LIMIT 1000,10000000 skips the 1000 newest rows and returns up to ten million
                // after them; with 1005 rows, the 5 oldest ids are returned.
                String recentSql = "SELECT ID FROM " + SCHEMA.TABLE_COPY + " WHERE ID IN (SELECT ID FROM ( SELECT ID FROM " + SCHEMA.TABLE_COPY + " ORDER BY " + SCHEMA.COLUMN_DATE + " DESC LIMIT 1000" + "," + "10000000" + " ) a )";
                Cursor cursor = database.rawQuery(recentSql, null);
                if (cursor.moveToFirst()) {
                    do {
                        Long Id = cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID));
                        copyIdList.add(Id);
                    } while (cursor.moveToNext());
                    // The ids are passed to markCopiesDeleted only when at least one was found,
                    // and before the local rows change.
                    CloudSync2.getInstance().markCopiesDeleted(copyIdList);
                }
                cursor.close();
                // Uses the same offset query as the selection above, so the rows marked deleted
                // are exactly the ids just reported.
                String updateQuery = "UPDATE " + SCHEMA.TABLE_COPY + " SET " + SCHEMA.COLUMN_DELETED + " = 1 "
                        + " WHERE ID IN (SELECT ID FROM ( SELECT ID"
                        + " FROM " + SCHEMA.TABLE_COPY + " ORDER BY " + SCHEMA.COLUMN_DATE + " DESC LIMIT 1000,10000000 ) a )";
                database.execSQL(updateQuery);

            }

        }
        c.close();
    }


    /**
     * Returns an ORDER BY for template queries; every branch except 6 qualifies columns with the
     * alias "template", so callers must alias template_items as template, as getTemplateById and
     * searchTemplates do.
     */
    private String buildTemplateOrderClause() {
        StringBuilder sb = new StringBuilder();
        // Template and copy lists read the same SORT_BY preference, so one setting orders both
        // lists.
        int sortPositionTemplate = AppUtils.getPreferences().getInt("SORT_BY");
        switch (sortPositionTemplate) {

            // The boolean "extra_info IS NULL OR extra_info=''" sorts as 0 before 1, so templates
            // with an update timestamp come first, newest first, and those without one follow.
            case 1: {
                sb.append(" ORDER BY template.");
                sb.append(SCHEMA.COLUMN_EXTRA_INFO);
                sb.append(" IS NULL OR template.extra_info='', ");
                sb.append("template.extra_info DESC ");
                break;
            }
            // A value datetime() can parse is used as is; a value with a one-digit hour, such as
            // 'YYYY-MM-DD 9:05:00', is padded to 'YYYY-MM-DD 09:05:00' so it sorts as text;
            // anything else becomes NULL, which DESC places last.
            case 2: {
                sb.append(" ORDER BY ");
                sb.append(" CASE  WHEN datetime(template." + SCHEMA.COLUMN_DATE + ") != '' THEN ");
                sb.append("template." + SCHEMA.COLUMN_DATE);
                sb.append(" WHEN template." + SCHEMA.COLUMN_DATE + " LIKE '____-__-__ _:__:__' THEN ");
                sb.append("replace(trim(template." + SCHEMA.COLUMN_DATE + "),' ',' 0')");
                sb.append("END ");
                sb.append(" DESC ");
                break;
            }
            // Templates with a header come first, ordered by the trimmed header without regard to
            // case; empty or NULL headers follow.
            case 3: {
                sb.append(" ORDER BY template.");
                sb.append(SCHEMA.COLUMN_TEXT_HEADER);
                sb.append(" IS NULL OR template.template_text_header='', ");
                sb.append("trim(template.");
                sb.append(SCHEMA.COLUMN_TEXT_HEADER);
                sb.append(") COLLATE NOCASE ");
                break;
            }
            // Same rule as option 3, applied to the template body instead of the header.
            case 4:
                sb.append(" ORDER BY template.");
                sb.append(SCHEMA.COLUMN_DATA);
                sb.append(" IS NULL OR template.template_text='', ");
                sb.append("trim(template.");
                sb.append(SCHEMA.COLUMN_DATA);
                sb.append(") COLLATE NOCASE ");
                break;
            // Orders by the stored color integer, largest first; NULL colors come last in
            // descending order.
            case 5: {
                sb.append(" ORDER BY template.");
                sb.append(SCHEMA.COLUMN_COLOR);
                sb.append(" DESC ");
                break;
            }
            // Manual order first, lowest item_sequence on top; rows still at the default 99999
            // fall after numbered ones and among themselves by the normalized date, newest first.
            case 6: {
                sb.append(" ORDER BY ");
                sb.append(SCHEMA.COLUMN_ITEM_SEQUENCE);
                sb.append(" ASC , ");
                sb.append(" ");
                sb.append(" CASE  WHEN datetime(template." + SCHEMA.COLUMN_DATE + ") != '' THEN ");
                sb.append("template." + SCHEMA.COLUMN_DATE);
                sb.append(" WHEN template." + SCHEMA.COLUMN_DATE + " LIKE '____-__-__ _:__:__' THEN ");
                sb.append("replace(trim(template." + SCHEMA.COLUMN_DATE + "),' ',' 0')");
                sb.append("END ");
                sb.append(" DESC ");
                break;
            }
            // Any other value, including 0 or an unset preference, falls back to the normalized
            // date, newest first.
            default:
                sb.append(" ORDER BY ");
                sb.append(" CASE  WHEN datetime(template." + SCHEMA.COLUMN_DATE + ") != '' THEN ");
                sb.append("template." + SCHEMA.COLUMN_DATE);
                sb.append(" WHEN template." + SCHEMA.COLUMN_DATE + " LIKE '____-__-__ _:__:__' THEN ");
                sb.append("replace(trim(template." + SCHEMA.COLUMN_DATE + "),' ',' 0')");
                sb.append("END ");
                sb.append(" DESC ");
                break;

        }
        return sb.toString();
    }

    /**
     * Returns an ORDER BY for copy queries using unqualified column names, so it works only on
     * queries over copy_items without an alias.
     */
    private String buildCopyOrderClause() {
        StringBuilder sb = new StringBuilder();
        int sortPositionClipboard = AppUtils.getPreferences().getInt("SORT_BY");
        switch (sortPositionClipboard) {
            case 2: {
                sb.append(" ORDER BY ");
                sb.append(" CASE  WHEN datetime(" + SCHEMA.COLUMN_DATE + ") != '' THEN ");
                sb.append(SCHEMA.COLUMN_DATE);
                sb.append(" WHEN " + SCHEMA.COLUMN_DATE + " LIKE '____-__-__ _:__:__' THEN ");
                sb.append("replace(trim(" + SCHEMA.COLUMN_DATE + "),' ',' 0')");
                sb.append("END ");
                sb.append(" DESC ");
                break;
            }

            // Options 3 and 4 both order copies by trimmed text without regard to case, since
            // copies have no header.
            case 3:
            case 4:
                sb.append(" ORDER BY trim(");
                sb.append(SCHEMA.COLUMN_COPY);
                sb.append(") COLLATE NOCASE ");
                break;
            // Largest color value first; NULL colors come last.
            case 5: {
                sb.append(" ORDER BY ");
                sb.append(SCHEMA.COLUMN_COLOR);
                sb.append(" DESC ");
                break;
            }
            // Copies with a non-empty extra_info come first, newest first, and those with NULL or
            // empty extra_info follow.
            case 1: {
                sb.append(" ORDER BY ");
                sb.append(SCHEMA.COLUMN_EXTRA_INFO);
                sb.append(" IS NULL OR ");
                sb.append(SCHEMA.COLUMN_EXTRA_INFO);
                sb.append("='', ");
                sb.append(SCHEMA.COLUMN_EXTRA_INFO);
                sb.append(" DESC ");
                break;
            }
            // Same as the template option 6: item_sequence ascending, then the normalized date
            // descending.
            case 6: {
                sb.append(" ORDER BY ");
                sb.append(SCHEMA.COLUMN_ITEM_SEQUENCE);
                sb.append(" ASC , ");
                sb.append(" CASE  WHEN datetime(" + SCHEMA.COLUMN_DATE + ") != '' THEN ");
                sb.append(SCHEMA.COLUMN_DATE);
                sb.append(" WHEN " + SCHEMA.COLUMN_DATE + " LIKE '____-__-__ _:__:__' THEN ");
                sb.append("replace(trim(" + SCHEMA.COLUMN_DATE + "),' ',' 0')");
                sb.append("END ");
                sb.append(" DESC ");
                break;
            }
            // Option 2, the default and any unknown value all sort by the normalized date, newest
            // first.
            default:
                sb.append(" ORDER BY ");
                sb.append(" CASE  WHEN datetime(" + SCHEMA.COLUMN_DATE + ") != '' THEN ");
                sb.append(SCHEMA.COLUMN_DATE);
                sb.append(" WHEN " + SCHEMA.COLUMN_DATE + " LIKE '____-__-__ _:__:__' THEN ");
                sb.append("replace(trim(" + SCHEMA.COLUMN_DATE + "),' ',' 0')");
                sb.append("END ");
                sb.append(" DESC ");
                break;

        }
        return sb.toString();
    }

    /**
     * Creates a tag with a fresh id from AppUtils.getCurrentTime and returns that id.
     */
    public long insertTag(TagBean tagBean) {
        long id = AppUtils.getCurrentTime();
        try {

            SQLiteDatabase db = getDatabase();

            ContentValues values = new ContentValues();
            values.put(SCHEMA.KEY_ID, id);
            values.put(SCHEMA.TAG_NAME, tagBean.getTagName());
            values.put(SCHEMA.TAG_SETTING, tagBean.getSettings());

            // Only id, name and setting are written, so deleted takes its default 0 and color
            // stays NULL; on an id clash the old row is replaced whole.
            db.insertWithOnConflict(SCHEMA.TABLE_ITEM_TAG, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        } catch (Exception ex) {

        }

        // The id is set on the bean and sent to CloudSync2.saveFolder even when the insert threw,
        // because the catch above is empty.
        tagBean.setTagId(id);
        CloudSync2.getInstance().saveFolder(tagBean);
        return id;
    }


    /**
     * Returns the copy with the given id only if it also passes the search text and color filters
     * of criteriaBean; it returns null when no row matches or the query fails.
     */
    public CopyBean getCopyBeanById(SearchCriteriaBean criteriaBean, long copyId) {
        CopyBean copyBean = null;
        try {
            StringBuilder sbWhereClause = new StringBuilder("");
            // Color.TRANSPARENT is 0, so the block is entered when a color is set or the search
            // text is non-empty, and the inner color check repeats the same test.
            if (criteriaBean != null && (criteriaBean.getColor() != Color.TRANSPARENT || (criteriaBean.getSearchText() != null && !criteriaBean.getSearchText().equals("")))) {
                if (criteriaBean.getSearchText() != null && !criteriaBean.getSearchText().equals("")) {
                    // The search is case-insensitive through upper() on both sides, and single
                    // quotes are doubled so they stay inside the SQL literal; a search for it's
                    // becomes '%IT''S%'.
                    sbWhereClause.append(" where upper(").append(SCHEMA.COLUMN_COPY).append(") like '%").append(criteriaBean.getSearchText().toUpperCase().replace("'", "''")).append("%' ");
                }
                if (criteriaBean.getColor() != 0) {

                    // A search for the white resource color or -1 also matches rows with NULL or
                    // 0, so uncolored copies count as white.
                    if (ContextCompat.getColor(app, R.color.white) == criteriaBean.getColor() || criteriaBean.getColor() == -1) {
                        if (sbWhereClause.toString().equals("")) {
                            sbWhereClause.append(" where ( ").append(SCHEMA.COLUMN_COLOR).append("= '").append(criteriaBean.getColor()).append("' or ").append(SCHEMA.COLUMN_COLOR)
                                    .append(" is null or ").append(SCHEMA.COLUMN_COLOR).append(" = 0 ) ");
                        } else {
                            sbWhereClause.append(" and ( ").append(SCHEMA.COLUMN_COLOR).append("= '").append(criteriaBean.getColor()).append("' or ").append(SCHEMA.COLUMN_COLOR)
                                    .append(" is null or ").append(SCHEMA.COLUMN_COLOR).append(" = 0 ) ");
                        }
                    } else if (sbWhereClause.toString().equals("")) {
                        sbWhereClause.append(" where ").append(SCHEMA.COLUMN_COLOR).append("= '").append(criteriaBean.getColor()).append("' ");
                    } else {
                        sbWhereClause.append(" and ").append(SCHEMA.COLUMN_COLOR).append("= '").append(criteriaBean.getColor()).append("' ");
                    }
                }
            }
            // The id clause is joined with "where" or "and" depending on whether a filter already
            // opened the WHERE; soft-deleted rows are not excluded here.
            if (sbWhereClause.toString().equals("")) {
                sbWhereClause.append(" where ").append(SCHEMA.KEY_ID).append("= '").append(copyId).append("' ");
            } else {
                sbWhereClause.append(" and ").append(SCHEMA.KEY_ID).append("= '").append(copyId).append("' ");
            }

            // The ORDER BY has no effect on the result since at most one row carries a given id,
            // but it keeps the query shape shared with searchCopies.
            String selectQuery = "SELECT " + "* FROM " + SCHEMA.TABLE_COPY + sbWhereClause.toString() + buildCopyOrderClause();
            SQLiteDatabase db = getDatabase();

            Cursor cursor = db.rawQuery(selectQuery, null);

            // Looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                // Each row builds a new bean, so with several rows the last one wins; with a
                // primary key match there is at most one.
                do {
                    copyBean = new CopyBean();
                    copyBean.setId(cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID)));
                    copyBean.setCopyText(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COPY)));
                    copyBean.setCreateDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_DATE)));
                    copyBean.setUpdateDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_EXTRA_INFO)));
                    int textType = 0;
                    try {
                        // A type that cannot be read leaves textType at 0 instead of failing the
                        // whole lookup.
                        textType = cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_COPY_ITEM_TYPE));
                    } catch (Exception ignore) {
                    }
                    copyBean.setCopyItemType(textType);

                    // A NULL color becomes the white resource color; any other stored value is
                    // read as a string and parsed to int.
                    copyBean.setColor(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR)) == null ? ContextCompat.getColor(app, R.color.white) : Integer.parseInt(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR))));
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception ex) {

        }
        return copyBean;
    }

    /**
     * The left join adds tag_names, the names of all tags on the template joined by "||", taken
     * only from link rows whose deleted is not 1; a template without tags still returns with
     * tag_names NULL.
     */
    public TemplateTextBean getTemplateById(long templateId) {
        String selectQuery = "SELECT " + "* FROM "
                + SCHEMA.TABLE_TEMPLATE + " template "
                + " LEFT JOIN (     SELECT group_concat(tag.tag_name, '||') AS tag_names,tag_conj.template_id     FROM template_tag_conj tag_conj "
                + "   JOIN item_tag tag ON tag_conj.tag_id = tag.id     where tag_conj." + SCHEMA.COLUMN_DELETED + " <> 1 "
                + "    GROUP BY tag_conj.template_id     ) AS BA ON BA.template_id = template.id     where template.id = "
                + templateId
                + "    and template." + SCHEMA.COLUMN_DELETED + "<> 1" + buildTemplateOrderClause();

        // A fresh bean is returned even when no row matches or the query fails, so callers cannot
        // rely on null to detect a missing template.
        TemplateTextBean templateBean = new TemplateTextBean();
        try {
            SQLiteDatabase db = getDatabase();

            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                templateBean.setId(cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID)));

                templateBean.setTemplateTextHeader(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_TEXT_HEADER)));
                templateBean.setTemplateText(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_DATA)));
                templateBean.setUpdateDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_EXTRA_INFO)));
                templateBean.setCreateDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_DATE)));
                int textType = 0;
                try {
                    textType = cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_TEMPLATE_ITEM_TYPE));
                } catch (Exception ignore) {
                }
                templateBean.setTemplateTextType(textType);

                templateBean.setColor(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR)) == null ? ContextCompat.getColor(app, R.color.white) : Integer.parseInt(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR))));
                // With tags A and B linked, this sets "A||B"; group_concat gives no fixed order
                // for the names.
                templateBean.setTagNameString(cursor.getString(cursor.getColumnIndex("tag_names")));
            }
            cursor.close();
        } catch (Exception ignore) {

        }
        return templateBean;
    }

    /**
     * Saves a clip, reusing the id of an existing clip with the same text.
     */
    public Long insertCopy(CopyBean copyBean) {
        // Writes through insertCopyRow and returns the id used, or null when the text is empty.
        SQLiteDatabase db = getDatabase();

        // Both dates are set before the empty-text check, so the bean is stamped even when nothing
        // is written.
        copyBean.setCreateDate(AppUtils.getUtcTimestamp());
        copyBean.setUpdateDate(AppUtils.getUtcTimestamp());
        Long insert = null;

        // TextUtils.isEmpty covers null and "", so such clips are neither stored nor synced.
        if (TextUtils.isEmpty(copyBean.getCopyText()))
            return null;
        // Matches text exactly and includes soft-deleted rows, so copying text that is in the
        // trash reuses that row's id.
        String selectQueryCopyCount = "SELECT ID FROM " + SCHEMA.TABLE_COPY
                + " WHERE " + SCHEMA.COLUMN_COPY + "=?";
        Cursor cursor = db.rawQuery(selectQueryCopyCount, new String[]{copyBean.getCopyText()});
        if (cursor.moveToFirst()) {
            insert = cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID));
        }
        cursor.close();
        // A found id means the same text is already stored; only otherwise a new id is drawn from
        // AppUtils.getCurrentTime.
        boolean newText = insert == null || insert == -1;
        if (newText) {
            insert = AppUtils.getCurrentTime();
        }
        // insertCopyRow replaces by primary key, so a repeated text overwrites its old row with
        // the new dates, color, type and deleted value from the bean; copying "abc" twice leaves
        // one row with the first id.
        copyBean.setId(insert);
        insertCopyRow(copyBean);
        // Only new text triggers trimming, once its row is written so that it counts; copying
        // existing text again does not.
        if (newText) {
            trimOldCopyItems();
        }

        // Sync is told about the copy whether the id is new or reused.
        CloudSync2.getInstance().saveCopy(copyBean);
        return insert;
    }

    /**
     * Returns the noOfItem copies with the latest update_date, including soft-deleted ones; a
     * limit of 0 yields an empty list, and SQLite treats a negative limit as no limit.
     */
    public List<CopyBean> getRecentCopies(int noOfItem) {
        List<CopyBean> copyList = new ArrayList<>();

        String selectQuery = "SELECT " + "* FROM " + SCHEMA.TABLE_COPY + " ORDER BY " + SCHEMA.COLUMN_DATE + " DESC "

                + " LIMIT " + noOfItem;

        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        // Looping Through All Rows and Adding To List
        if (cursor.moveToFirst()) {
            do {
                CopyBean copyBean = new CopyBean();
                copyBean.setId(cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID)));
                copyBean.setCopyText(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COPY)));
                copyBean.setUpdateDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_EXTRA_INFO)));
                copyBean.setCreateDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_DATE)));
                int textType = 0;
                try {
                    textType = cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_COPY_ITEM_TYPE));
                } catch (Exception ignore) {
                }
                copyBean.setCopyItemType(textType);
                copyBean.setColor(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR)) == null ? ContextCompat.getColor(app, R.color.white) : Integer.parseInt(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR))));
                copyList.add(copyBean);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return copyList;
    }

    /**
     * Returns active copies matching the optional text and color filters, in the order chosen by
     * SORT_BY; on any exception it returns whatever was collected so far.
     */
    public List<CopyBean> searchCopies(SearchCriteriaBean criteriaBean, int pageNo) {
        List<CopyBean> copyList = new ArrayList<>();
        try {
            StringBuilder sbWhereClause = new StringBuilder("");
            if (criteriaBean != null && (criteriaBean.getColor() != Color.TRANSPARENT || (criteriaBean.getSearchText() != null && !criteriaBean.getSearchText().equals("")))) {
                if (criteriaBean.getSearchText() != null && !criteriaBean.getSearchText().equals("")) {
                    sbWhereClause.append(" where upper(").append(SCHEMA.COLUMN_COPY).append(") like '%").append(criteriaBean.getSearchText().toUpperCase().replace("'", "''")).append("%' ");
                }
                if (criteriaBean.getColor() != 0) {

                    if (ContextCompat.getColor(app, R.color.white) == criteriaBean.getColor() || criteriaBean.getColor() == -1) {
                        if (sbWhereClause.toString().equals("")) {
                            sbWhereClause.append(" where ( ").append(SCHEMA.COLUMN_COLOR).append("= '").append(criteriaBean.getColor()).append("' or ").append(SCHEMA.COLUMN_COLOR)
                                    .append(" is null or ").append(SCHEMA.COLUMN_COLOR).append(" = 0 ) ");
                        } else {
                            sbWhereClause.append(" and ( ").append(SCHEMA.COLUMN_COLOR).append("= '").append(criteriaBean.getColor()).append("' or ").append(SCHEMA.COLUMN_COLOR)
                                    .append(" is null or ").append(SCHEMA.COLUMN_COLOR).append(" = 0 ) ");
                        }
                    } else if (sbWhereClause.toString().equals("")) {
                        sbWhereClause.append(" where ").append(SCHEMA.COLUMN_COLOR).append("= '").append(criteriaBean.getColor()).append("' ");
                    } else {
                        sbWhereClause.append(" and ").append(SCHEMA.COLUMN_COLOR).append("= '").append(criteriaBean.getColor()).append("' ");
                    }
                }
            }
            // Only rows with deleted 0 are listed, so trashed (1) and expired (2) copies are left
            // out.
            if (sbWhereClause.toString().equals("")) {
                sbWhereClause.append(" where ").append(SCHEMA.COLUMN_DELETED).append("= 0");
            } else {
                sbWhereClause.append(" and ").append(SCHEMA.COLUMN_DELETED).append("= 0");
            }

            // pageNo is used as a row offset, not a page index: LIMIT pageNo,5000 with pageNo 5000
            // returns rows 5001 to 10000.
            String selectQuery = "SELECT " + "* FROM " + SCHEMA.TABLE_COPY + sbWhereClause.toString() + buildCopyOrderClause()
                    + " LIMIT " + pageNo + ",5000";

            SQLiteDatabase db = getDatabase();

            Cursor cursor = db.rawQuery(selectQuery, null);

            // Looping Through All Rows and Adding To List
            if (cursor.moveToFirst()) {
                do {
                    CopyBean copyBean = new CopyBean();
                    copyBean.setId(cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID)));
                    copyBean.setCopyText(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COPY)));
                    copyBean.setUpdateDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_EXTRA_INFO)));
                    copyBean.setCreateDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_DATE)));
                    int textType = 0;
                    try {
                        textType = cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_COPY_ITEM_TYPE));
                    } catch (Exception ignore) {
                    }
                    copyBean.setCopyItemType(textType);

                    copyBean.setColor(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR)) == null ? ContextCompat.getColor(app, R.color.white) : Integer.parseInt(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR))));
                    copyList.add(copyBean);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ex) {

        }
        return copyList;
    }

    /**
     * Links a tag to a template and reports the link to CloudSync2; linkTagToTemplate writes the
     * same row without the sync call.
     */
    public void addTagToTemplate(long templateId, long tagId) {
        SQLiteDatabase db = getDatabase();

        ContentValues values = new ContentValues();
        values.put(SCHEMA.COLUMN_TAG_ID, tagId);
        values.put(SCHEMA.COLUMN_TEMPLATE_ID, templateId);
        try {
            // CONFLICT_REPLACE on the composite key rewrites an existing pair, which also resets
            // its deleted column to the default 0.
            db.insertWithOnConflict(SCHEMA.TABLE_TEMPLATE_TAG_CONJ, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ignore) {

        }

        // The relation id joins both ids with two underscores; template 12 and tag 34 give
        // "12__34", the same form deleteTag and removeTagFromTemplate report.
        String relationId = templateId + "__" + tagId;
        CloudSync2.getInstance().saveLink(relationId);
    }


    /**
     * Sync is called before the local delete, which removes only copies with deleted 1; expired
     * rows with 2 stay for emptyAllTrash.
     */
    public void emptyCopyTrash() {
        CloudSync2.getInstance().deleteTrashedCopies(CloudSync2.STATUS_ENABLED);
        String deleteQuery = "delete from " + SCHEMA.TABLE_COPY + " WHERE " + SCHEMA.COLUMN_DELETED + " = 1 ";
        try {
            SQLiteDatabase db = getDatabase();
            db.execSQL(deleteQuery);
        } catch (Exception ex) {

        }

    }

    /**
     * Deletes the tag and all its links, reporting each removed link and then the tag itself to
     * CloudSync2.
     */
    public void deleteTag(long tagId) {
        try {
            SQLiteDatabase db = getDatabase();
            db.delete(SCHEMA.TABLE_ITEM_TAG, SCHEMA.KEY_ID + " = ?",
                    new String[]{String.valueOf(tagId)});
            // unlink tag from all list items
            String selectQuery = "SELECT " + "* FROM " + SCHEMA.TABLE_TEMPLATE_TAG_CONJ
                    + " WHERE " + SCHEMA.COLUMN_TAG_ID + " =  " + tagId;
            // Links are read before they are deleted below, because their template ids are needed
            // to build each "templateId__tagId" relation id for deleteLink.
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    String templId = cursor.getLong(cursor.getColumnIndex(SCHEMA.COLUMN_TEMPLATE_ID)) + "";
                    String relationId = templId + "__" + tagId;
                    CloudSync2.getInstance().deleteLink(relationId);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // The links go regardless of their deleted value, since the tag they point to no
            // longer exists.
            db.delete(SCHEMA.TABLE_TEMPLATE_TAG_CONJ, SCHEMA.COLUMN_TAG_ID + " = ?",
                    new String[]{String.valueOf(tagId)});
        } catch (Exception ex) {

        }
        // deleteFolder runs outside the try, so it is called even if the local delete failed.
        CloudSync2.getInstance().deleteFolder(tagId);
    }

    /**
     * Same insert as addTagToTemplate but with no CloudSync2 call, for writes that must not be
     * reported again.
     */
    public void linkTagToTemplate(long templateId, long tagId) {
        SQLiteDatabase db = getDatabase();

        ContentValues values = new ContentValues();
        values.put(SCHEMA.COLUMN_TAG_ID, tagId);
        values.put(SCHEMA.COLUMN_TEMPLATE_ID, templateId);
        try {
            db.insertWithOnConflict(SCHEMA.TABLE_TEMPLATE_TAG_CONJ, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ignore) {

        }
    }

    /**
     * Moves a copy to the trash: deleted becomes 1 and extra_info receives the new update
     * timestamp, which purgeExpiredTrash later measures the 30 days from.
     */
    public void softDeleteCopy(CopyBean copyBean) {
        try {
            copyBean.setUpdateDate(AppUtils.getUtcTimestamp());
            SQLiteDatabase db = getDatabase();
            ContentValues values = new ContentValues();
            values.put(SCHEMA.COLUMN_DELETED, 1);
            // The bean is stamped first so the row and the sync call carry the same timestamp.
            values.put(SCHEMA.COLUMN_EXTRA_INFO, copyBean.getUpdateDate());
            db.update(SCHEMA.TABLE_COPY, values, SCHEMA.KEY_ID + "="
                    + copyBean.getId(), null);
            // deleteCopy is inside the try after the update, so it is skipped if the update
            // throws.
            CloudSync2.getInstance().deleteCopy(copyBean);
        } catch (Exception ignore) {

        }
    }

    /**
     * Same trash step for templates, ending with CloudSync2.deleteNote.
     */
    public void softDeleteTemplate(TemplateTextBean templateTextBean) {
        try {
            templateTextBean.setUpdateDate(AppUtils.getUtcTimestamp());
            SQLiteDatabase db = getDatabase();
            ContentValues values = new ContentValues();
            values.put(SCHEMA.COLUMN_DELETED, 1);
            values.put(SCHEMA.COLUMN_EXTRA_INFO, templateTextBean.getUpdateDate());
            db.update(SCHEMA.TABLE_TEMPLATE, values, SCHEMA.KEY_ID + "="
                    + templateTextBean.getId(), null);
            CloudSync2.getInstance().deleteNote(templateTextBean);
        } catch (Exception ignore) {

        }
    }

    /**
     * Rewrites the tag with the bean's id, name and setting; because the insert replaces the whole
     * row, deleted returns to 0 and color to NULL.
     */
    public void updateTag(TagBean tagBean) {
        try {
            SQLiteDatabase db = getDatabase();

            ContentValues values = new ContentValues();
            values.put(SCHEMA.KEY_ID, tagBean.getTagId());
            values.put(SCHEMA.TAG_NAME, tagBean.getTagName());
            values.put(SCHEMA.TAG_SETTING, tagBean.getSettings());

            // With no row for the id yet, this inserts a new tag instead of failing.
            db.insertWithOnConflict(SCHEMA.TABLE_ITEM_TAG, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ignore) {

        }
    }

    /**
     * Brings a template back from the trash with a fresh update timestamp; restoreTemplate does
     * the same.
     */
    public void restoreTemplateItem(TemplateTextBean templateTextBean) {
        templateTextBean.setUpdateDate(AppUtils.getUtcTimestamp());
        // Unlike the trash methods, sync is told before the local update and is called even if
        // that update fails.
        CloudSync2.getInstance().restoreNote(templateTextBean);
        try {
            SQLiteDatabase db = getDatabase();
            ContentValues values = new ContentValues();
            values.put(SCHEMA.COLUMN_EXTRA_INFO, templateTextBean.getUpdateDate());
            values.put(SCHEMA.COLUMN_DELETED, 0);
            db.update(SCHEMA.TABLE_TEMPLATE, values, SCHEMA.KEY_ID + "="
                    + templateTextBean.getId(), null);
        } catch (Exception ignore) {

        }
    }

    /**
     * Removes the template row only; its link rows stay and nothing is sent to CloudSync2.
     */
    public void deleteTemplateItem(String itemId) {
        try {
            SQLiteDatabase db = getDatabase();
            db.delete(ClipboardDatabase.SCHEMA.TABLE_TEMPLATE, ClipboardDatabase.SCHEMA.KEY_ID + " = ?",
                    new String[]{String.valueOf(itemId)});
        } catch (Exception ignore) {

        }
    }

    /**
     * Stores each copy's position in the list as its item_sequence, which sort option 6 orders by;
     * [A, B, C] gives A 0, B 1 and C 2.
     */
    public void updateCopySequence(List<CopyBean> copyBeans) {
        SQLiteDatabase db = getDatabase();
        // Enclose UPDATEs in a transaction
        db.beginTransaction();
        String updateQuery = "UPDATE " + SCHEMA.TABLE_COPY + " SET " + SCHEMA.COLUMN_ITEM_SEQUENCE + "=? "
                + " WHERE " + SCHEMA.KEY_ID + " = ?";
        SQLiteStatement update = db.compileStatement(updateQuery);
        for (int counter = 0; counter < copyBeans.size(); counter++) {
            CopyBean bean = copyBeans.get(counter);
            // The statement is compiled once and rebound per row, and all updates share one
            // transaction, so they become visible together at setTransactionSuccessful and
            // endTransaction.
            update.bindLong(1, counter);
            update.bindLong(2, bean.getId());
            update.execute();
        }
        // Copies not in the list keep their earlier sequence, 99999 if they were never ordered.
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Same numbering for templates, with the position in the list as item_sequence.
     */
    public void updateTemplateSequence(List<TemplateTextBean> templateTextBeans) {
        SQLiteDatabase db = getDatabase();
        String updateQuery = "UPDATE " + SCHEMA.TABLE_TEMPLATE + " SET " + SCHEMA.COLUMN_ITEM_SEQUENCE + "=? "
                + " WHERE " + SCHEMA.KEY_ID + " = ?";
        SQLiteStatement update = null;
        // Enclose UPDATEs in a transaction
        db.beginTransaction();

        update = db.compileStatement(updateQuery);
        for (int counter = 0; counter < templateTextBeans.size(); counter++) {
            TemplateTextBean textBean = templateTextBeans.get(counter);
            update.bindLong(1, counter);
            update.bindLong(2, textBean.getId());
            update.execute();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Lists templates, then copies, whose deleted equals isDeleted: 0 lists active items, 1
     * trashed, 2 expired.
     */
    public List<TrashBean> getTrashItems(int isDeleted) {
        List<TrashBean> trashItems = new ArrayList<>();
        try {

            String noteQuery = "SELECT * FROM " + SCHEMA.TABLE_TEMPLATE
                    + " WHERE " + SCHEMA.COLUMN_DELETED + " = " + isDeleted;
            SQLiteDatabase db = getDatabase();
            Cursor cursor = db.rawQuery(noteQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    TrashBean trash = new TrashBean();
                    trash.setId(cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID)));
                    trash.setTitle(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_TEXT_HEADER)));
                    trash.setContent(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_DATA)));
                    trash.setDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_EXTRA_INFO)));
                    // Template entries carry a title from the header; copy entries below have
                    // content only.
                    trash.setType(TrashBean.NOTES);
                    trashItems.add(trash);

                } while (cursor.moveToNext());
            }
            cursor.close();

            // The same handle is reused for the second query, so the list always has every
            // template before any copy.
            String clipboardQuery = "SELECT * FROM " + SCHEMA.TABLE_COPY
                    + " WHERE " + SCHEMA.COLUMN_DELETED + " = " + isDeleted;
            Cursor copyCusrsor = db.rawQuery(clipboardQuery, null);
            if (copyCusrsor.moveToFirst()) {
                do {
                    TrashBean trash = new TrashBean();
                    trash.setId(copyCusrsor.getLong(copyCusrsor.getColumnIndex(SCHEMA.KEY_ID)));
                    trash.setContent(copyCusrsor.getString(copyCusrsor.getColumnIndex(SCHEMA.COLUMN_COPY)));
                    trash.setDate(copyCusrsor.getString(copyCusrsor.getColumnIndex(SCHEMA.COLUMN_EXTRA_INFO)));
                    trash.setType(TrashBean.CLIPBOARD);
                    trashItems.add(trash);

                } while (copyCusrsor.moveToNext());
            }
            copyCusrsor.close();
        } catch (Exception ignore) {

        }
        return trashItems;
    }

    /**
     * Returns active templates matching optional text, color and tag filters, each with its tag
     * names, ordered by SORT_BY and offset by pageNo as in searchCopies.
     */
    public List<TemplateTextBean> searchTemplates(SearchCriteriaBean criteriaBean, int pageNo) {
        List<TemplateTextBean> templateList = new ArrayList<>();
        try {
            StringBuilder sbWhereClause = new StringBuilder("");
            String innerTableSql = null;
            // By default the tag subquery is left-joined, so templates without tags are kept with
            // tag_names NULL.
            String innerSqlJoin = " LEFT ";
            StringBuilder sbInnerSql = new StringBuilder();
            if (criteriaBean != null) {
                if (!TextUtils.isEmpty(criteriaBean.getSearchText())) {
                    // Filters start with " and " because the main query already opens the WHERE
                    // with template.deleted = 0; the text is matched in body or header,
                    // upper-cased with single quotes doubled.
                    sbWhereClause.append(" and ( upper(template.").append(SCHEMA.COLUMN_DATA).append(") like '%")
                            .append(criteriaBean.getSearchText().toUpperCase().replace("'", "''")).append("%' ")
                            .append("or upper(template.").append(SCHEMA.COLUMN_TEXT_HEADER).append(") like '%")
                            .append(criteriaBean.getSearchText().toUpperCase().replace("'", "''")).append("%' ").append(") ");
                }
                // White or -1 also matches NULL and 0, as in the copy search; any other value must
                // match exactly.
                if (criteriaBean.getColor() != 0) {

                    if (ContextCompat.getColor(app, R.color.white) == criteriaBean.getColor() || criteriaBean.getColor() == -1) {
                        if (sbWhereClause.toString().equals(""))
                            sbWhereClause.append(" and ( template.").append(SCHEMA.COLUMN_COLOR).append("= '").append(criteriaBean.getColor()).append("' or ").append(SCHEMA.COLUMN_COLOR)
                                    .append(" is null or ").append(SCHEMA.COLUMN_COLOR).append(" = 0 ) ");
                        else
                            sbWhereClause.append(" and ( template.").append(SCHEMA.COLUMN_COLOR).append("= '").append(criteriaBean.getColor()).append("' or template.").append(SCHEMA.COLUMN_COLOR)
                                    .append(" is null or ").append(SCHEMA.COLUMN_COLOR).append(" = 0 ) ");
                    } else if (sbWhereClause.toString().equals(""))
                        sbWhereClause.append(" and template.").append(SCHEMA.COLUMN_COLOR).append(" = '").append(criteriaBean.getColor()).append("' ");
                    else
                        sbWhereClause.append(" and template.").append(SCHEMA.COLUMN_COLOR).append("= '").append(criteriaBean.getColor()).append("' ");
                }
                // A tag filter restricts the joined subquery to that tag and switches to an inner
                // join, so only templates carrying the tag remain.
                if (criteriaBean.getTagId() != null) {
                    innerTableSql = " and tag.id" + " = " + criteriaBean.getTagId();
                    innerSqlJoin = " INNER ";
                    // Because the filtered subquery holds only the chosen tag's name, this second
                    // query collects all tag names of one template, with its id bound as the only
                    // argument.
                    sbInnerSql.append("select group_concat(tag.tag_name, '||') AS tag_names from template_tag_conj tag_conj ")
                            .append("JOIN item_tag tag ON tag_conj.tag_id = tag.id ")
                            .append("where tag_conj.template_id = ? and tag_conj.").append(SCHEMA.COLUMN_DELETED).append(" <> 1 ")
                            .append(" GROUP BY tag_conj.template_id ");

                }
            }

            // The joined subquery counts only link rows with deleted 0, so links with 1 or 2 add
            // no tag names here.
            String selectQuery = "SELECT " + "* FROM "
                    + SCHEMA.TABLE_TEMPLATE + " template "
                    + innerSqlJoin + " JOIN (     SELECT group_concat(tag.tag_name, '||') AS tag_names,tag_conj.template_id     FROM template_tag_conj tag_conj "
                    + "    JOIN item_tag tag ON tag_conj.tag_id = tag.id     where tag_conj." + SCHEMA.COLUMN_DELETED + " = 0 " + (TextUtils.isEmpty(innerTableSql) ? "" : innerTableSql)
                    + "    GROUP BY tag_conj.template_id     ) AS BA ON BA.template_id = template.id     where template." + SCHEMA.COLUMN_DELETED + "= 0 "
                    + sbWhereClause + buildTemplateOrderClause()
                    + " LIMIT " + pageNo + ",5000";
            SQLiteDatabase db = getDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Looping through all rows and adding to list
            Cursor tagCursor = null;
            if (cursor.moveToFirst()) {
                do {
                    TemplateTextBean templateBean = new TemplateTextBean();
                    templateBean.setId(cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID)));

                    templateBean.setTemplateTextHeader(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_TEXT_HEADER)));
                    templateBean.setTemplateText(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_DATA)));
                    templateBean.setUpdateDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_EXTRA_INFO)));
                    templateBean.setCreateDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_DATE)));
                    int textType = 0;
                    try {
                        textType = cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_TEMPLATE_ITEM_TYPE));
                    } catch (Exception ignore) {
                    }
                    templateBean.setTemplateTextType(textType);

                    templateBean.setColor(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR)) == null ? ContextCompat.getColor(app, R.color.white) : Integer.parseInt(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR))));
                    // Without a tag filter the joined tag_names is complete; with one it is
                    // replaced per row, so a template tagged A and B filtered on A shows "A||B"
                    // instead of "A".
                    if (TextUtils.isEmpty(sbInnerSql)) {
                        templateBean.setTagNameString(cursor.getString(cursor.getColumnIndex("tag_names")));
                    } else {
                        // With a tag filter, load all tag names of the template separately
                        String tableId = templateBean.getId() + "";
                        // One extra query runs for each listed template whenever a tag filter is
                        // set.
                        tagCursor = db.rawQuery(sbInnerSql.toString(), new String[]{tableId});
                        if (tagCursor.moveToFirst()) {
                            templateBean.setTagNameString(tagCursor.getString(tagCursor.getColumnIndex("tag_names")));
                        }
                        tagCursor.close();
                    }
                    templateList.add(templateBean);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Each tag cursor is already closed in the loop; this check covers the last one again
            // after the loop.
            if (tagCursor != null) {
                tagCursor.close();
            }
        } catch (Exception ex) {

        }
        return templateList;
    }

    /**
     * Identical to restoreTemplateItem: sync first with a fresh update date, then deleted 0 and
     * extra_info updated locally.
     */
    public void restoreTemplate(TemplateTextBean templateTextBean) {
        templateTextBean.setUpdateDate(AppUtils.getUtcTimestamp());
        CloudSync2.getInstance().restoreNote(templateTextBean);

        try {
            SQLiteDatabase db = getDatabase();
            ContentValues values = new ContentValues();
            values.put(SCHEMA.COLUMN_EXTRA_INFO, templateTextBean.getUpdateDate());
            values.put(SCHEMA.COLUMN_DELETED, 0);
            db.update(SCHEMA.TABLE_TEMPLATE, values, SCHEMA.KEY_ID + "="
                    + templateTextBean.getId(), null);
        } catch (Exception ignore) {

        }
    }

    /**
     * Removes the copy row by id with no CloudSync2 call; the id arrives as a string and is bound
     * as such.
     */
    public void deleteCopyItem(String itemId) {
        try {
            SQLiteDatabase db = getDatabase();
            db.delete(ClipboardDatabase.SCHEMA.TABLE_COPY, ClipboardDatabase.SCHEMA.KEY_ID + " = ?",
                    new String[]{String.valueOf(itemId)});
        } catch (Exception ignore) {

        }

    }

    /**
     * Stamps a new update date and clears deleted, so it also brings a trashed copy back, and
     * reports the copy through CloudSync2.restoreCopy.
     */
    public void updateCopy(CopyBean copyBean) {
        copyBean.setUpdateDate(AppUtils.getUtcTimestamp());
        CloudSync2.getInstance().restoreCopy(copyBean);
        try {
            SQLiteDatabase db = getDatabase();
            ContentValues values = new ContentValues();
            values.put(SCHEMA.COLUMN_EXTRA_INFO, copyBean.getUpdateDate());
            values.put(SCHEMA.COLUMN_DELETED, 0);
            db.update(SCHEMA.TABLE_COPY, values, SCHEMA.KEY_ID + "="
                    + copyBean.getId(), null);
        } catch (Exception ignore) {

        }
    }

    /**
     * Sync first, then the row is removed; link rows for the template are left as they are.
     */
    public void deleteTemplatePermanently(TemplateTextBean templateTextBean) {
        CloudSync2.getInstance().hardDeleteNote(templateTextBean);
        try {
            SQLiteDatabase db = getDatabase();
            db.delete(ClipboardDatabase.SCHEMA.TABLE_TEMPLATE, ClipboardDatabase.SCHEMA.KEY_ID + " = ?",
                    new String[]{String.valueOf(templateTextBean.getId())});

        } catch (Exception ignore) {

        }
    }

    /**
     * True when a link row for the pair exists with deleted other than 1, so rows with 0 or 2 both
     * count as linked.
     */
    public boolean isTagLinked(long templateId, long tagId) {
        String selectQuery = "SELECT " + "* FROM "
                + SCHEMA.TABLE_TEMPLATE_TAG_CONJ
                + " WHERE " + SCHEMA.COLUMN_TEMPLATE_ID + " = " + templateId
                + " AND " + SCHEMA.COLUMN_TAG_ID + " = " + tagId + " AND " + SCHEMA.COLUMN_DELETED + " <> 1";
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);
        boolean isExisting = cursor.moveToFirst();
        cursor.close();
        return isExisting;
    }

    /**
     * This method provides list of tags excluding deleted tag
     */
    public List<TagBean> getAllTags() {
        List<TagBean> tagList = new ArrayList<>();
        try {
            // Because id is declared INTEGER PRIMARY KEY, rowid is the id column, so tags come
            // back in descending id order, with deleted 1 left out and 0 or 2 kept.
            String selectQuery = "SELECT " + "* FROM " + SCHEMA.TABLE_ITEM_TAG
                    + " WHERE " + SCHEMA.COLUMN_DELETED + " <> 1 ORDER BY rowid DESC";
            SQLiteDatabase db = getDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    TagBean tag = new TagBean();
                    tag.setTagId(cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID)));

                    tag.setTagName(cursor.getString(cursor.getColumnIndex(SCHEMA.TAG_NAME)));
                    tag.setSettings(cursor.getString(cursor.getColumnIndex(SCHEMA.TAG_SETTING)));
                    tag.setColor(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR)));
                    tag.setDeleted(cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_DELETED)));
                    tagList.add(tag);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ignore) {
        }
        return tagList;
    }

    /**
     * Writes the bean under its own id with no text lookup and no trimming, unlike insertCopy,
     * then reports it to sync.
     */
    public void saveCopy(CopyBean copyBean) {
        copyBean.setUpdateDate(AppUtils.getUtcTimestamp());
        insertCopyRow(copyBean);
        CloudSync2.getInstance().saveCopy(copyBean);
    }

    /**
     * Writes the template under its own id without duplicate lookup, then reports it through
     * saveNote.
     */
    public void saveTemplateItem(TemplateTextBean templateTextBean) {
        templateTextBean.setUpdateDate(AppUtils.getUtcTimestamp());
        insertTemplateRow(templateTextBean);
        CloudSync2.getInstance().saveNote(templateTextBean);
    }

    /**
     * Saves a template, reusing the id of an existing template with the same body and header, and
     * returns that id, or null when both fields are empty or an exception occurs.
     */
    public Long saveTemplate(TemplateTextBean templateTextBean) {
        SQLiteDatabase db = getDatabase();
        Long insert = null;
        // localFlag is set on every call, before any check, so even rejected beans carry it.
        templateTextBean.localFlag = true;

        try {
            String selectQuery;
            List<String> queryArguments = new ArrayList<>();
            // A template needs a header or a body; a bean with both empty is neither stored nor
            // synced.
            if (TextUtils.isEmpty(templateTextBean.getTemplateTextHeader()) && TextUtils.isEmpty(templateTextBean.getTemplateText())) {
                return null;
            }
            // Look for an existing template with the same text and header
            StringBuilder selectQueryBuilder = new StringBuilder();
            selectQueryBuilder.append("SELECT ").append("ID").append(" FROM ").append(SCHEMA.TABLE_TEMPLATE);
            // "WHERE 1=1" lets each condition below start with AND whichever fields are present.
            selectQueryBuilder.append(" WHERE 1=1 ");
            if (!TextUtils.isEmpty(templateTextBean.getTemplateText())) {
                selectQueryBuilder.append(" AND ");
                selectQueryBuilder.append(SCHEMA.COLUMN_DATA).append(" = ").append(" ? ").append("");
                queryArguments.add(templateTextBean.getTemplateText());
            } else {
                // An empty field matches stored NULL or ''; header "" and body "x" produce
                // "template_text = ? AND ( template_text_header IS NULL OR template_text_header =
                // '' )" with the single argument "x".
                selectQueryBuilder.append(" AND ").append(nullOrEmptyClause(SCHEMA.COLUMN_DATA));
            }
            if (!TextUtils.isEmpty(templateTextBean.getTemplateTextHeader())) {
                selectQueryBuilder.append(" AND ");
                selectQueryBuilder.append(SCHEMA.COLUMN_TEXT_HEADER).append(" = ").append(" ? ").append("");
                queryArguments.add(templateTextBean.getTemplateTextHeader());
            } else {
                selectQueryBuilder.append(" AND ").append(nullOrEmptyClause(SCHEMA.COLUMN_TEXT_HEADER));
            }
            selectQuery = selectQueryBuilder.toString();
            // The argument list holds only the non-empty fields, in the same order as their
            // placeholders.
            Cursor cursor = db.rawQuery(selectQuery, queryArguments.toArray(new String[queryArguments.size()]));
            if (cursor.moveToFirst()) {
                insert = cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID));
            }
            cursor.close();

            // Both dates are reset even when an existing row is reused, so the stored create date
            // of a duplicate moves to now.
            templateTextBean.setUpdateDate(AppUtils.getUtcTimestamp());
            templateTextBean.setCreateDate(AppUtils.getUtcTimestamp());
            // A found id is kept; otherwise AppUtils.getCurrentTime supplies a new one, and the
            // bean carries the chosen id in both cases.
            if (insert == null || insert == -1) {
                insert = AppUtils.getCurrentTime();
                templateTextBean.setId(insert);
            } else {
                templateTextBean.setId(insert);
            }
            insertTemplateRow(templateTextBean);
            CloudSync2.getInstance().saveNote(templateTextBean);
        } catch (Exception ignore) {

        }
        return insert;
    }

    /**
     * Restores every trashed template (deleted 1) with one shared update timestamp; expired rows
     * with 2 are not touched.
     */
    public void restoreAllTemplates() {
        CloudSync2.getInstance().restoreNotes();
        try {
            SQLiteDatabase db = getDatabase();
            ContentValues values = new ContentValues();
            values.put(SCHEMA.COLUMN_DELETED, 0);
            values.put(SCHEMA.COLUMN_EXTRA_INFO, AppUtils.getUtcTimestamp());
            // The sync call above runs before this update and whether or not it succeeds.
            db.update(SCHEMA.TABLE_TEMPLATE, values, SCHEMA.COLUMN_DELETED + "=1", null);
        } catch (Exception ignore) {

        }
    }

    /**
     * Moves every active template (deleted 0) to the trash with one shared timestamp, which starts
     * the 30-day count of purgeExpiredTrash for all of them at once.
     */
    public void trashAllTemplates() {
        CloudSync2.getInstance().moveNotesToTrash();
        try {

            SQLiteDatabase db = getDatabase();
            ContentValues values = new ContentValues();
            values.put(SCHEMA.COLUMN_DELETED, 1);
            values.put(SCHEMA.COLUMN_EXTRA_INFO, AppUtils.getUtcTimestamp());
            db.update(SCHEMA.TABLE_TEMPLATE, values, SCHEMA.COLUMN_DELETED + "=0", null);
        } catch (Exception ignore) {

        }
    }

    /**
     * Returns every copy row in storage order, including soft-deleted ones, with the deleted,
     * synced and item_sequence values that the search methods leave out.
     */
    public List<CopyBean> getAllCopies() {
        List<CopyBean> copyList = new ArrayList<>();
        try {
            String selectQuery = "SELECT " + "* FROM " + SCHEMA.TABLE_COPY;

            SQLiteDatabase db = getDatabase();

            Cursor cursor = db.rawQuery(selectQuery, null);

            // Looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CopyBean copyBean = new CopyBean();
                    copyBean.setId(cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID)));
                    copyBean.setCopyText(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COPY)));
                    copyBean.setUpdateDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_EXTRA_INFO)));
                    copyBean.setCreateDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_DATE)));
                    copyBean.setIsDeleted(cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_DELETED)));
                    copyBean.setSynced(cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_SYNCED)));
                    copyBean.setItemSequence(cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_ITEM_SEQUENCE)));
                    int textType = 0;
                    try {
                        textType = cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_COPY_ITEM_TYPE));
                    } catch (Exception ignore) {
                    }
                    copyBean.setCopyItemType(textType);

                    copyBean.setColor(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR)) == null ? ContextCompat.getColor(app, R.color.white) : Integer.parseInt(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR))));
                    copyList.add(copyBean);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ignore) {

        }

        return copyList;
    }

    /**
     * Same bulk trash step for copies: every row with deleted 0 becomes 1 with one shared update
     * timestamp.
     */
    public void trashAllCopies() {
        CloudSync2.getInstance().moveCopiesToTrash();
        try {
            SQLiteDatabase db = getDatabase();
            ContentValues values = new ContentValues();
            values.put(SCHEMA.COLUMN_DELETED, 1);
            values.put(SCHEMA.COLUMN_EXTRA_INFO, AppUtils.getUtcTimestamp());
            db.update(SCHEMA.TABLE_COPY, values, SCHEMA.COLUMN_DELETED + " = 0", null);

        } catch (Exception ignore) {

        }
    }

    /**
     * Sync first, then the copy row is removed by id.
     */
    public void deleteCopyPermanently(CopyBean copyBean) {
        CloudSync2.getInstance().hardDeleteCopy(copyBean);
        try {
            SQLiteDatabase db = getDatabase();
            db.delete(ClipboardDatabase.SCHEMA.TABLE_COPY, ClipboardDatabase.SCHEMA.KEY_ID + " = ?",
                    new String[]{String.valueOf(copyBean.getId())});
        } catch (Exception ex) {

        }
    }

    /**
     * Same steps as updateCopy: fresh update date, sync call, then deleted 0 and extra_info
     * written locally.
     */
    public void restoreCopy(CopyBean copyBean) {
        copyBean.setUpdateDate(AppUtils.getUtcTimestamp());
        CloudSync2.getInstance().restoreCopy(copyBean);
        try {
            SQLiteDatabase db = getDatabase();
            ContentValues values = new ContentValues();
            values.put(SCHEMA.COLUMN_EXTRA_INFO, copyBean.getUpdateDate());
            values.put(SCHEMA.COLUMN_DELETED, 0);
            db.update(SCHEMA.TABLE_COPY, values, SCHEMA.KEY_ID + "="
                    + copyBean.getId(), null);
        } catch (Exception ex) {

        }
    }

    /**
     * Restores all copies with deleted 1; expired copies with 2 stay where they are.
     */
    public void restoreAllCopies() {
        CloudSync2.getInstance().restoreCopies();
        try {
            SQLiteDatabase db = getDatabase();
            ContentValues values = new ContentValues();
            values.put(SCHEMA.COLUMN_DELETED, 0);
            values.put(SCHEMA.COLUMN_EXTRA_INFO, AppUtils.getUtcTimestamp());
            db.update(SCHEMA.TABLE_COPY, values, SCHEMA.COLUMN_DELETED + "=1", null);
        } catch (Exception ex) {

        }
    }

    /**
     * Removes one link without any sync call; tagId is bound first to match the order of the
     * placeholders.
     */
    public void unlinkTagFromTemplate(long templateId, long tagId) {
        try {
            SQLiteDatabase db = getDatabase();
            db.delete(SCHEMA.TABLE_TEMPLATE_TAG_CONJ, SCHEMA.COLUMN_TAG_ID + " = ? and "
                            + SCHEMA.COLUMN_TEMPLATE_ID + "= ? ",
                    new String[]{String.valueOf(tagId), String.valueOf(templateId)});
        } catch (Exception ignore) {

        }
    }

    /**
     * Deletes the link between a template and a tag and reports the removed link for sync.
     *
     * @param templateId
     * @param tagId
     */
    public void removeTagFromTemplate(long templateId, long tagId) {
        try {
            SQLiteDatabase db = getDatabase();
            db.delete(SCHEMA.TABLE_TEMPLATE_TAG_CONJ, SCHEMA.COLUMN_TAG_ID + " = ? and "
                            + SCHEMA.COLUMN_TEMPLATE_ID + "= ? ",
                    new String[]{String.valueOf(tagId), String.valueOf(templateId)});
        } catch (Exception ignore) {
        }
        // The relation id is built and sent even if the local delete threw.
        String conjId = templateId + "__" + tagId;
        CloudSync2.getInstance().deleteLink(conjId);
    }

    /**
     * Removes the tag and all its links locally without telling CloudSync2, unlike deleteTag.
     */
    public void deleteTagAndLinks(long tagId) {
        try {
            SQLiteDatabase db = getDatabase();
            db.delete(SCHEMA.TABLE_ITEM_TAG, SCHEMA.KEY_ID + " = ?",
                    new String[]{String.valueOf(tagId)});
            db.delete(SCHEMA.TABLE_TEMPLATE_TAG_CONJ, SCHEMA.COLUMN_TAG_ID + " = ?",
                    new String[]{String.valueOf(tagId)});
        } catch (Exception ignore) {
        }
    }

    /**
     * Turns every link row, whatever its deleted value, into an object such as
     * {"tag_id":34,"template_id":12,"deleted":0}; on an exception the array holds the rows read so
     * far.
     */
    public JSONArray exportTagLinksJson() {
        JSONArray jsonArray = new JSONArray();
        try {
            String selectQuery = "SELECT " + "* FROM " + SCHEMA.TABLE_TEMPLATE_TAG_CONJ;

            SQLiteDatabase db = getDatabase();

            Cursor cursor = db.rawQuery(selectQuery, null);

            // Looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    JSONObject linkJson = new JSONObject();
                    linkJson.put(SCHEMA.COLUMN_TAG_ID, cursor.getLong(cursor.getColumnIndex(SCHEMA.COLUMN_TAG_ID)));
                    linkJson.put(SCHEMA.COLUMN_TEMPLATE_ID, cursor.getLong(cursor.getColumnIndex(SCHEMA.COLUMN_TEMPLATE_ID)));
                    linkJson.put(SCHEMA.COLUMN_DELETED, cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_DELETED)));
                    jsonArray.put(linkJson);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ignore) {

        }
        return jsonArray;

    }

    /**
     * Same mapping as getAllTags but without the deleted filter or any ORDER BY, so rows come back
     * in SQLite's default order.
     */
    public List<TagBean> getAllTagsIncludingDeleted() {
        List<TagBean> tagList = new ArrayList<>();
        try {
            String selectQuery = "SELECT " + "* FROM " + SCHEMA.TABLE_ITEM_TAG;
            SQLiteDatabase db = getDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            // Looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    TagBean tag = new TagBean();
                    tag.setTagId(cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID)));

                    tag.setTagName(cursor.getString(cursor.getColumnIndex(SCHEMA.TAG_NAME)));
                    tag.setSettings(cursor.getString(cursor.getColumnIndex(SCHEMA.TAG_SETTING)));
                    tag.setColor(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR)));
                    tag.setDeleted(cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_DELETED)));
                    tagList.add(tag);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ignore) {
        }
        return tagList;
    }

    /**
     * Returns all templates, including deleted ones, newest update_date first, with file id,
     * synced and sequence fields filled for sync use.
     */
    public List<TemplateTextBean> getAllTemplates() {
        List<TemplateTextBean> templateList = new ArrayList<>();
        try {
            String selectQuery = "SELECT " + "* FROM " + SCHEMA.TABLE_TEMPLATE + " ORDER BY " + SCHEMA.COLUMN_DATE + " DESC  ";
            SQLiteDatabase db = getDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    TemplateTextBean templateBean = new TemplateTextBean();
                    templateBean.setId(cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID)));

                    templateBean.setTemplateTextHeader(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_TEXT_HEADER)));
                    templateBean.setTemplateText(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_DATA)));
                    templateBean.setUpdateDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_EXTRA_INFO)));
                    templateBean.setCreateDate(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_DATE)));
                    templateBean.setIsDeleted(cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_DELETED)));
                    templateBean.setFileId(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_FILE_ID)));
                    templateBean.setSynced(cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_SYNCED)));
                    templateBean.setItemSequence(cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_ITEM_SEQUENCE)));

                    int textType = 0;
                    try {
                        textType = cursor.getInt(cursor.getColumnIndex(SCHEMA.COLUMN_TEMPLATE_ITEM_TYPE));
                    } catch (Exception ignore) {
                    }
                    templateBean.setTemplateTextType(textType);
                    templateBean.setColor(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR)) == null ? ContextCompat.getColor(app, R.color.white) : Integer.parseInt(cursor.getString(cursor.getColumnIndex(SCHEMA.COLUMN_COLOR))));
                    templateList.add(templateBean);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ignore) {
        }
        return templateList;
    }

    /**
     * Marks items that have been in the trash for more than 30 days as expired (deleted = 2)
     */
    public void purgeExpiredTrash() {
        // Rows whose extra_info cannot be normalized give datetime(NULL), the comparison becomes
        // NULL and the row stays at 1; a template trashed 31 days ago becomes 2, one trashed 29
        // days ago stays 1.
        String trashedTemplateItems = "UPDATE " + SCHEMA.TABLE_TEMPLATE + " SET " + SCHEMA.COLUMN_DELETED + " = 2 WHERE " + SCHEMA.COLUMN_DELETED + " = 1 "
                + " AND datetime( CASE  WHEN datetime(" + SCHEMA.COLUMN_EXTRA_INFO + ") != '' THEN "+SCHEMA.COLUMN_EXTRA_INFO+" WHEN "+SCHEMA.COLUMN_EXTRA_INFO+" LIKE '____-__-__ _:__:__' THEN " +
                "replace(trim("+SCHEMA.COLUMN_EXTRA_INFO+"),' ',' 0')END ) <= datetime('" + AppUtils.getUtcTimestamp() + "','-30 day')";
        String trashedClipboardItem = "UPDATE " + SCHEMA.TABLE_COPY + " SET " + SCHEMA.COLUMN_DELETED + " = 2 WHERE " + SCHEMA.COLUMN_DELETED + " = 1 "
                + " AND datetime( CASE  WHEN datetime(" + SCHEMA.COLUMN_EXTRA_INFO + ") != '' THEN "+SCHEMA.COLUMN_EXTRA_INFO+" WHEN "+SCHEMA.COLUMN_EXTRA_INFO+" LIKE '____-__-__ _:__:__' THEN " +
                "replace(trim("+SCHEMA.COLUMN_EXTRA_INFO+"),' ',' 0')END ) <= datetime('" + AppUtils.getUtcTimestamp() + "','-30 day')";

        // Templates are purged before copies; an exception in the first statement skips the
        // second.
        try {
            SQLiteDatabase db = getDatabase();
            db.execSQL(trashedTemplateItems);
            db.execSQL(trashedClipboardItem);
        } catch (Exception ignore) {

        }


    }

    /**
     * Returns only id and type for each active template and copy, templates first.
     */
    public List<TrashBean> getActiveItems() {
        List<TrashBean> trashItems = new ArrayList<>();
        try {
            SQLiteDatabase db = getDatabase();
            String noteQuery = "SELECT * FROM " + SCHEMA.TABLE_TEMPLATE
                    + " WHERE " + SCHEMA.COLUMN_DELETED + " = 0";
            Cursor cursor = db.rawQuery(noteQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    TrashBean trash = new TrashBean();
                    trash.setId(cursor.getLong(cursor.getColumnIndex(SCHEMA.KEY_ID)));
                    trash.setType(TrashBean.NOTES);
                    trashItems.add(trash);
                } while (cursor.moveToNext());
            }
            cursor.close();

            String clipboardQuery = "SELECT * FROM " + SCHEMA.TABLE_COPY
                    + " WHERE " + SCHEMA.COLUMN_DELETED + " = 0";
            Cursor copyCusrsor = db.rawQuery(clipboardQuery, null);
            if (copyCusrsor.moveToFirst()) {
                do {
                    TrashBean trash = new TrashBean();
                    trash.setId(copyCusrsor.getLong(copyCusrsor.getColumnIndex(SCHEMA.KEY_ID)));
                    trash.setType(TrashBean.CLIPBOARD);
                    trashItems.add(trash);
                } while (copyCusrsor.moveToNext());
            }
            copyCusrsor.close();
        } catch (Exception ignore) {

        }
        return trashItems;
    }

    /**
     * Clears only expired items (deleted 2) from both tables, after telling CloudSync2 with
     * STATUS_DISABLED.
     */
    public void emptyAllTrash() {
        CloudSync2.getInstance().deleteTrashedCopies(CloudSync2.STATUS_DISABLED);
        CloudSync2.getInstance().deleteTrashedNotes(CloudSync2.STATUS_DISABLED);
        String templateClearTrash = "delete from " + SCHEMA.TABLE_TEMPLATE + " WHERE " + SCHEMA.COLUMN_DELETED + " = 2 ";
        String clipBoardCear = "delete from " + SCHEMA.TABLE_COPY + " WHERE " + SCHEMA.COLUMN_DELETED + " = 2 ";
        try {
            SQLiteDatabase db = getDatabase();
            db.execSQL(templateClearTrash);
            db.execSQL(clipBoardCear);
        } catch (Exception ignore) {
        }
    }

    /**
     * Clears templates in the trash (deleted 1) after telling CloudSync2 with STATUS_ENABLED,
     * matching emptyCopyTrash for copies.
     */
    public void emptyTemplateTrash() {
        CloudSync2.getInstance().deleteTrashedNotes(CloudSync2.STATUS_ENABLED);
        String deleteQuery = "delete from " + SCHEMA.TABLE_TEMPLATE + " WHERE " + SCHEMA.COLUMN_DELETED + " = 1 ";
        try {
            SQLiteDatabase db = getDatabase();
            db.execSQL(deleteQuery);
        } catch (Exception ignore) {
        }
    }

    /**
     * Writes every copy column from the bean and replaces any row with the same id.
     */
    public void insertCopyRow(CopyBean copyBean) {
        try {
            SQLiteDatabase db = getDatabase();
            ContentValues values = new ContentValues();
            values.put(SCHEMA.KEY_ID, copyBean.getId());
            values.put(SCHEMA.COLUMN_COPY, copyBean.getCopyText());
            values.put(SCHEMA.COLUMN_COLOR, copyBean.getColor());
            values.put(SCHEMA.COLUMN_COPY_ITEM_TYPE, copyBean.getCopyItemType());
            values.put(SCHEMA.COLUMN_DATE, copyBean.getCreateDate());
            values.put(SCHEMA.COLUMN_EXTRA_INFO, copyBean.getUpdateDate());
            // synced is always written as 1 here, whatever the bean holds; COLUMN_DATE
            // (update_date) takes the bean's create date and extra_info its update date.
            values.put(SCHEMA.COLUMN_SYNCED, 1);
            values.put(SCHEMA.COLUMN_ITEM_SEQUENCE, copyBean.getItemSequence());
            values.put(SCHEMA.COLUMN_DELETED, copyBean.getIsDeleted());
            db.insertWithOnConflict(SCHEMA.TABLE_COPY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ignore) {
        }
    }

    /**
     * Writes every template column from the bean and replaces any row with the same id; field1 is
     * not part of the write, so a replaced row loses its field1 value.
     */
    public void insertTemplateRow(TemplateTextBean templateTextBean) {
        try {
            SQLiteDatabase db = getDatabase();

            ContentValues values = new ContentValues();
            values.put(SCHEMA.KEY_ID, templateTextBean.getId());
            values.put(SCHEMA.COLUMN_TEXT_HEADER, templateTextBean.getTemplateTextHeader());
            values.put(SCHEMA.COLUMN_DATA, templateTextBean.getTemplateText());
            values.put(SCHEMA.COLUMN_TEMPLATE_ITEM_TYPE, templateTextBean.getTemplateTextType());
            values.put(SCHEMA.COLUMN_COLOR, templateTextBean.getColor());
            values.put(SCHEMA.COLUMN_DATE, templateTextBean.getCreateDate());
            values.put(SCHEMA.COLUMN_EXTRA_INFO, templateTextBean.getUpdateDate());
            // Templates are always written with synced 2, while insertCopyRow uses 1 for copies.
            values.put(SCHEMA.COLUMN_SYNCED, 2);
            values.put(SCHEMA.COLUMN_ITEM_SEQUENCE, templateTextBean.getItemSequence());
            values.put(SCHEMA.COLUMN_DELETED, templateTextBean.getIsDeleted());

            db.insertWithOnConflict(SCHEMA.TABLE_TEMPLATE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ignore) {
        }

    }

    /**
     * Table and column names shared by all SQL in this class; onUpgrade also spells some names out
     * literally, so a rename here must be repeated there.
     */
    public static class SCHEMA {
        /**
         * Maps the file id to the generic column field1, added to template_items by the version 10
         * upgrade.
         */
        public static final String COLUMN_FILE_ID = "field1";
        // Table Name and columns
        public static final String TABLE_COPY = "copy_items";
        public static final String TABLE_ITEM_TAG = "item_tag";
        public static final String TABLE_TEMPLATE = "template_items";
        public static final String TABLE_TEMPLATE_TAG_CONJ = "template_tag_conj";
        public static final String KEY_ID = "id";
        public static final String TAG_NAME = "tag_name";
        public static final String TAG_SETTING = "tag_setting";
        // tag link column names
        public static final String COLUMN_TAG_ID = "tag_id";
        public static final String COLUMN_TEMPLATE_ID = "template_id";
        // copy cards column names
        public static final String COLUMN_COPY = "copy_text";
        public static final String COLUMN_COPY_ITEM_TYPE = "cop_item_type";
        public static final String COLUMN_EXTRA_INFO = "extra_info";
        public static final String COLUMN_COLOR = "color";
        /**
         * The column named update_date receives the create date in insertCopyRow and
         * insertTemplateRow, while extra_info receives the update date.
         */
        public static final String COLUMN_DATE = "update_date";
        public static final String COLUMN_DELETED = "deleted";
        public static final String COLUMN_SYNCED = "synced";
        // template cards column names
        public static final String COLUMN_TEXT_HEADER = "template_text_header";
        public static final String COLUMN_DATA = "template_text";
        public static final String COLUMN_TEMPLATE_ITEM_TYPE = "template_item_type";
        public static final String COLUMN_ITEM_SEQUENCE = "item_sequence";
    }
}
