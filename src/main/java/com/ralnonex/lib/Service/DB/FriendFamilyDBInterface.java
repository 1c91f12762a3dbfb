/*
 * Stores contacts in the friendfamily SQLite table and reads them back as RalnonexContact objects.
 * Every public method takes the static LOCKER monitor, opens its own database from the DBHelper,
 * and closes it before returning, so no connection is held between calls. addContact inserts one
 * contact after isExist finds no row with the same id and name. addAll bulk-inserts without that
 * check. getAll returns every row, and getContacts returns only rows of one type in state 3,
 * ordered by exposure.
 */
package com.ralnonex.lib.Service.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnonex.lib.invite.RalnonexContact;
import com.ralnonex.lib.utils.Log;

import java.util.ArrayList;

public class FriendFamilyDBInterface {

    /**
     * Table and column names used both in the ContentValues keys and in the raw SQL strings below.
     */
    public static final String FRIENDS_FAMILY_TABLE = "friendfamily";
    public static final String ID_FIELD = "contact_id";
    public static final String DISLPAY_NAME_FIELD = "contact_display_name";
    public static final String TYPE_FIELD = "contact_type";
    public static final String STATE_FIELD = "contact_state";
    public static final String EXPOSURE_FIELD = "contact_exposure";
    public static final String TALK_TIME_FIELD = "contact_talk_time";
    public static final String PHOTO_FIELD = "photo_url";



    private static final String TAG = FriendFamilyDBInterface.class.getSimpleName();
    /**
     * A static final string literal is interned, so every instance of this class synchronizes on
     * the same object and database access is serialized across instances.
     */
    private static final String LOCKER = "locker";

    /**
     * Each public method opens a database from this helper and closes it in the same call.
     */
    private DBHelper dbHelper = null;

    public FriendFamilyDBInterface(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Returns true both when the contact was already stored and when the insert ran. Returns false
     * only if building or inserting the row threw.
     */
    public boolean addContact(RalnonexContact contact) {

        // isExist locks LOCKER again while this thread holds it. Java monitors are reentrant, so
        // the nested lock does not block. isExist also closes its readable database before this
        // method opens a writable one.
        synchronized (LOCKER) {

            // check if contact exists, if yes --> exit
            if(isExist(contact)) {
                Log.i(TAG, contact.contactName + "exists");
                return true;
            }

            Log.i(TAG, "writing contact to DB");
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            try {
                ContentValues rowValues = new ContentValues();
                rowValues.put(ID_FIELD, contact.contactId);
                rowValues.put(DISLPAY_NAME_FIELD, contact.contactName);
                rowValues.put(TYPE_FIELD, contact.contactType);
                rowValues.put(STATE_FIELD, contact.contactState);
                rowValues.put(TALK_TIME_FIELD, contact.contactTalkTime);
                rowValues.put(EXPOSURE_FIELD, contact.contactExposure);
                rowValues.put(PHOTO_FIELD, contact.contactPhotoUrl);

                // Insert the row into your table
                long res = db.insert(FRIENDS_FAMILY_TABLE, "", rowValues);
                Log.d(TAG, "successfully inserted " + res);
            } catch(Exception e) {
                Log.e(TAG, "Insert exception !! ");
                return false;
            }
            finally {
                if(db!=null)
                    db.close();
            }

            return true;
        }
    }

    /**
     * A row counts as existing only if it has both the same contact_id and the same display name.
     * Any exception while querying makes the method return false.
     */
    public boolean isExist(RalnonexContact contact) {

        Log.i(TAG, "isExist()");

        synchronized (LOCKER) {

            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor c = null;

            try	{

                String contactName = contact.contactName;
                // id and name are bound as arguments, not concatenated into the query
                c = db.rawQuery("SELECT * FROM "+FRIENDS_FAMILY_TABLE+" WHERE "+ ID_FIELD + "=? AND "+ DISLPAY_NAME_FIELD + "=?;", new String[] { contact.contactId, contactName } );

                Log.i(TAG, "num rows = " + Integer.toString(c.getCount()));

                //we should find 1 record with the same id and name
                if (c.getCount() > 0) {
                    return true;
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "select error !!");
            }
            finally
            {
                if(c!=null)
                    c.close();
                if(db!=null)
                    db.close();
            }
        }

        return false;
    }

    /**
     * Returns the row count reported by delete. Nothing here catches exceptions, and an exception
     * would skip closing the database.
     */
    public int removeAllContacts() {

        Log.i(TAG, "removeAllContacts()");

        synchronized (LOCKER) {

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            int res = db.delete(FRIENDS_FAMILY_TABLE, "", null);

            Log.d(TAG, "number of records deleted " + res);

            db.close();

            return res;
        }
    }

    /**
     * Unlike addContact, this method does not check for existing rows, so the same contact can be
     * stored twice. The inserts run without a transaction. If one of them throws, the loop stops,
     * the rows already inserted stay in the table, and the exception is only logged.
     */
    public void addAll(ArrayList<RalnonexContact> contactList) {

        Log.i(TAG, "addAll()");

        synchronized (LOCKER) {

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            try {

                for (int i = 0; i < contactList.size(); i++) {
                    RalnonexContact contact = contactList.get(i);
                    ContentValues rowValues = new ContentValues();
                    rowValues.put(ID_FIELD, contact.contactId);
                    rowValues.put(DISLPAY_NAME_FIELD, contact.contactName);
                    rowValues.put(TYPE_FIELD, contact.contactType);
                    rowValues.put(STATE_FIELD, contact.contactState);
                    rowValues.put(TALK_TIME_FIELD, contact.contactTalkTime);
                    rowValues.put(EXPOSURE_FIELD, contact.contactExposure);
                    rowValues.put(PHOTO_FIELD, contact.contactPhotoUrl);

                    // Insert the row into your table
                    long res = db.insert(FRIENDS_FAMILY_TABLE, "", rowValues);
                    Log.d(TAG, "inserted," + res+" " + contact.contactName);
                }

            } catch(Exception e) {
                Log.e(TAG, "Insert exception !! ");
            } finally {
                if(db!=null)
                    db.close();
            }

        }
    }

    /**
     * Returns an empty list when the table is empty or the query fails. If an exception occurs
     * partway through the cursor, the method returns the contacts read up to that point.
     */
    public ArrayList<RalnonexContact> getAll() {

        Log.i(TAG, "getAll()");

        ArrayList<RalnonexContact> res = new ArrayList<RalnonexContact>();

        synchronized (LOCKER) {

            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor c = null;

            try	{

                c = db.rawQuery("SELECT * FROM "+FRIENDS_FAMILY_TABLE+";", null );

                Log.i(TAG, "num rows = " + Integer.toString(c.getCount()));

                if(c!=null && c.getCount()>0) {

                    // The count check above ensures moveToFirst lands on a row, so the do/while
                    // reads each row exactly once.
                    c.moveToFirst();

                    do
                    {
                        RalnonexContact contact = new RalnonexContact();

                        contact.contactId = c.getString(c.getColumnIndex(ID_FIELD));
                        contact.contactName = c.getString(c.getColumnIndex(DISLPAY_NAME_FIELD));
                        contact.contactType = c.getInt(c.getColumnIndex(TYPE_FIELD));
                        contact.contactState = c.getInt(c.getColumnIndex(STATE_FIELD));
                        contact.contactTalkTime = c.getInt(c.getColumnIndex(TALK_TIME_FIELD));
                        contact.contactExposure = c.getFloat(c.getColumnIndex(EXPOSURE_FIELD));
                        contact.contactPhotoUrl = c.getString(c.getColumnIndex(PHOTO_FIELD));

                        res.add(contact);

                    } while(c.moveToNext());

                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "select error !!");
            }
            finally
            {
                if(c!=null)
                    c.close();
                if(db!=null)
                    db.close();
            }
        }

        return res;
    }

    /**
     * Returns contacts of the given type that have state 3, with the highest exposure first. The
     * type is an int, so concatenating it into the SQL yields only digits and an optional minus
     * sign.
     */
    public ArrayList<RalnonexContact> getContacts(int type) {

        ArrayList<RalnonexContact> res = new ArrayList<RalnonexContact>();

        synchronized (LOCKER) {

            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor c = null;

            try	{

                // The DESC ordering decides which duplicate survives the contains check below and
                // gives the caller its sort order.
                String queryString = "SELECT * FROM "+FRIENDS_FAMILY_TABLE+" WHERE "+TYPE_FIELD+"="+type+" AND "+STATE_FIELD+"=3 ORDER BY "+EXPOSURE_FIELD +" DESC";

                Log.i(TAG, "query string: " + queryString);

                c = db.rawQuery(queryString, null );

                Log.i(TAG, "num rows = " + Integer.toString(c.getCount()));

                if(c!=null && c.getCount()>0) {

                    c.moveToFirst();

                    do
                    {
                        RalnonexContact contact = new RalnonexContact();

                        contact.contactId = c.getString(c.getColumnIndex(ID_FIELD));

                        // Only the id is set before this check, so dropping a repeated id depends
                        // on how RalnonexContact compares instances. When it does, the
                        // highest-exposure row is kept.
                        if(!res.contains(contact)) {
                            contact.contactName = c.getString(c.getColumnIndex(DISLPAY_NAME_FIELD));
                            contact.contactType = c.getInt(c.getColumnIndex(TYPE_FIELD));
                            contact.contactState = c.getInt(c.getColumnIndex(STATE_FIELD));
                            contact.contactTalkTime = c.getInt(c.getColumnIndex(TALK_TIME_FIELD));
                            contact.contactExposure = c.getFloat(c.getColumnIndex(EXPOSURE_FIELD));
                            contact.contactPhotoUrl = c.getString(c.getColumnIndex(PHOTO_FIELD));

                            res.add(contact);
                        }

                    } while(c.moveToNext());

                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "select error !!");
            }
            finally
            {
                if(c!=null)
                    c.close();
                if(db!=null)
                    db.close();
            }
        }

        return res;
    }
}
