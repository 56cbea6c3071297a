/*
 * Stores member accounts in a local SQLite table named DB inside the file Db.db. Constructing a
 * MemberDao opens the database for writing through DatabaseHelper, which creates the table on
 * first use. insertMember writes one Account, clearMembers empties the table and getAllMembers
 * reads every row back into Account objects. The column positions read in getAllMembers follow the
 * CREATE TABLE order in DatabaseHelper, so both must change together.
 */
package com.solrivex.acesse.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class MemberDao {

    /**
     * Opened once in the constructor and used by every method.
     */
    private SQLiteDatabase database;

    public MemberDao(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // getWritableDatabase first runs onCreate or onUpgrade if the file is new or older than
        // version 2, on the calling thread.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Maps each Account getter to its column; _id is left out so SQLite assigns it. Returns the
     * new row id, or -1 if the insert fails.
     */
    public long insertMember(Account account) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("member_id", account.getMemberId());
        initialValues.put("password", account.getPassword());
        initialValues.put("referrer_id", account.getReferrerId());
        initialValues.put("presenter_id", account.getPresenterId());
        initialValues.put("email", account.getEmail());
        initialValues.put("cell_phone", account.getCellPhone());
        initialValues.put("first_name", account.getFirstName());
        initialValues.put("last_name", account.getLastName());
        initialValues.put("gender", account.getGender());
        initialValues.put("dob", account.getDob());
        initialValues.put("language_id", account.getLanguageId());
        initialValues.put("country_id", account.getCountryId());
        initialValues.put("reg_date", account.getRegDate());
        initialValues.put("level_id", account.getLevelId());
        initialValues.put("is_active", account.getIsActive());
        initialValues.put("updated_by", account.getUpdatedBy());
        initialValues.put("last_activity", account.getLastActivity());
        initialValues.put("register_from", account.getRegisterFrom());
        initialValues.put("pin_code", account.getPinCode());

        return database.insert("DB", null, initialValues);
    }

    public void clearMembers() {
        // A null where clause deletes every row; the table and its AUTOINCREMENT counter remain,
        // so new rows do not reuse old ids.
        database.delete("DB",null,null);
    }

    // Reads every stored row, ordered by member_id
    public ArrayList<Account> getAllMembers() {
        ArrayList<Account> members = new ArrayList<>();

        // With null columns the query returns every column in table order, which the index reads
        // below rely on. member_id is TEXT, so rows sort as text: "10" comes before "9".
        Cursor members_cursor = database.query(
                "DB",
                null,
                null,
                null,
                null,
                null,
                "member_id"
        );

        // On an empty result moveToFirst leaves the cursor after the last row, so the check below
        // returns an empty list.
        members_cursor.moveToFirst();

        if (! members_cursor.isAfterLast()) {
            do {

                // Index 0 is the _id key; indices 1 to 19 are the TEXT columns in the order
                // onCreate declares them.
                long id = members_cursor.getLong(0);
                String member_id = members_cursor.getString(1);
                String pass = members_cursor.getString(2);
                String ref_id = members_cursor.getString(3);
                String presenter = members_cursor.getString(4);
                String email = members_cursor.getString(5);
                String cell = members_cursor.getString(6);
                String first_name = members_cursor.getString(7);
                String last_name = members_cursor.getString(8);
                String gender = members_cursor.getString(9);
                String dob = members_cursor.getString(10);
                String lang_id = members_cursor.getString(11);
                String country_id = members_cursor.getString(12);
                String reg_date = members_cursor.getString(13);
                String level_id = members_cursor.getString(14);
                String is_active = members_cursor.getString(15);
                String updated_by = members_cursor.getString(16);
                String last_activity = members_cursor.getString(17);
                String reg_from = members_cursor.getString(18);
                String pin_code = members_cursor.getString(19);

                Account account = new Account(
                        id,
                        member_id,
                        pass,
                        ref_id,
                        presenter,
                        email,
                        cell,
                        first_name,
                        last_name,
                        gender,
                        dob,
                        lang_id,
                        country_id,
                        reg_date,
                        level_id,
                        is_active,
                        updated_by,
                        last_activity,
                        reg_from,
                        pin_code
                );

                members.add(account);
            } while (members_cursor.moveToNext());
        }

        return members;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 2 is compared with the version stored in the file to choose between onCreate
            // and onUpgrade.
            super(context, "Db.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is an AUTOINCREMENT key; the other 19 columns are all TEXT, so every value is
            // read back as a string.
            db.execSQL("CREATE TABLE DB (_id INTEGER PRIMARY KEY AUTOINCREMENT, member_id TEXT, password TEXT, referrer_id TEXT, presenter_id TEXT, email TEXT, cell_phone TEXT, first_name TEXT, last_name TEXT, gender TEXT, dob TEXT, language_id TEXT, country_id TEXT, reg_date TEXT, level_id TEXT, is_active TEXT, updated_by TEXT, last_activity TEXT, register_from TEXT, pin_code TEXT); ");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db,
                              int oldVersion,
                              int newVersion) {
            // Any upgrade drops the table and recreates it empty, so stored members are lost, e.g.
            // when moving from version 1 to 2.
            db.execSQL("DROP TABLE IF EXISTS DB");
            onCreate(db);
        }
    }
}
