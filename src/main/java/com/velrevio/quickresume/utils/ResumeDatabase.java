/*
 * Keeps one process-wide handle on the app's SQLite file and maps its rows to and from the resume,
 * module and entry entity classes. Reads go from ZTB_RESUME to ZTB_ALLMODULE rows linked by
 * ZREL_RESUME, then to ZTB_PARENT rows linked by ZREL_ALLMODULE. Each query clears and refills one
 * list owned by the instance and returns that same list. Most inserts pass the new rowid to
 * updatePrimaryKey as Z_MAX for the row's entity, and most per-section entry inserts then set the
 * owning module's ZCONTENT to 1. Most methods do nothing while the handle is null, and transaction
 * wrappers, reopening after a file swap and a schema comparison with a backup copy sit around the
 * data methods.
 */
package com.velrevio.quickresume.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrevio.quickresume.QuickApplication;
import com.velrevio.quickresume.R;
import com.velrevio.quickresume.entity.ZTBALLMODULE;
import com.velrevio.quickresume.entity.ZTBPARENT;
import com.velrevio.quickresume.entity.ZTBRESUME;
import com.velrevio.quickresume.entity.Z_PRIMARYKEY;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResumeDatabase {

    /**
     * The Context passed by the first getInstance call; contexts passed on later calls are never
     * stored. Only insertDefaultModules reads it, to load its three string arrays from resources.
     */
    Context context;
    /**
     * Stays null until the constructor or reloadDatabase opens the file, and becomes null again if
     * opening throws in the constructor. Every method guarded by a null check silently skips its
     * work while it is null.
     */
    SQLiteDatabase database;
    /**
     * Fixed absolute path in the app's private databases folder. The constructor, openDatabase and
     * reloadDatabase all open this exact path, so any restore or first-run copy has to write its
     * file here to be picked up.
     */
    String databasePath;

    /**
     * Result lists owned by the instance and never replaced after initLists. Each query clears one
     * of them and returns the same object, so a list a caller received earlier changes on the next
     * query of the same kind.
     */
    List<ZTBRESUME> resumes;
    /**
     * Shared by queryParents and queryParentsByModuleAndEnt, so a call to either one replaces the
     * rows the other returned before.
     */
    List<ZTBPARENT> parents;
    List<ZTBALLMODULE>modules;

    /**
     * Declared volatile so the double-checked locking in getInstance can't hand another thread a
     * reference to an instance whose fields are not yet set.
     */
    private static volatile ResumeDatabase instance;

    /**
     * Opens the database only when the file already exists and QuickApplication has finished
     * copying it (dbReady); on a first run the copy's listener opens it through reloadDatabase.
     * Until then database stays null, every null-guarded method does nothing, and the query
     * methods return the list contents from before.
     */
    private ResumeDatabase(Context context){
        // Hard-coded to the same folder and file name the first-run copy is expected to write, so
        // the exists check below looks at the file that will actually be opened.
        databasePath = "/data/data/com.velrevio.quickresume/databases/QuickResume.sqlite";

        this.context = context;

        initLists();

        // Both conditions are needed: the flag says the copy has finished, and the exists check
        // stops openOrCreateDatabase from creating an empty database, with none of the queried
        // tables, at this path.
        if(QuickApplication.dbReady && new File(databasePath).exists()){
            try {
                database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
            }catch (Exception e){
                database = null;
            }

        }

    }

    /**
     * Runs once per instance from the constructor; because the three lists are created only here,
     * the references returned by the query methods remain valid for the life of the singleton.
     */
    private void initLists(){
        resumes = new ArrayList<>();
        parents = new ArrayList<>();
        modules = new ArrayList<>();

    }

    public static ResumeDatabase getInstance(Context context){
        // The first check avoids taking the lock on every call once the instance exists; the
        // second, inside the lock, stops two threads that both saw null from building two
        // instances with two separate handles.
        if (instance == null) {
            synchronized (
                    ResumeDatabase.class) {
                if (instance == null) {
                    // The handle may still be null after construction, so callers reach the same
                    // instance later and see whatever handle reloadDatabase has opened since then.
                    instance = new ResumeDatabase(context);
                }
            }
        }
        return instance;

    }

    public void openDatabase(){

        // Unlike the constructor, this neither checks dbReady nor whether the file exists, and it
        // does not close a previous handle; reloadDatabase closes the old handle before calling
        // it. If no file is at the path, SQLite creates an empty database there.
        database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);

    }

    /**
     * Lets the handle on the old file go and opens the file now at databasePath, after a restore
     * has replaced it or the first-run copy has written it.
     */
    public void reloadDatabase(){
        if(database!=null){
            // Closing first releases the handle on the file that was replaced, so the handle
            // opened next reads the new contents at databasePath instead of the file the old
            // handle still held.
            database.close();
        }
        openDatabase();
    }

    /**
     * Lets the handle go and opens the file again, so what was committed is in the file itself
     * while the screens that follow keep reading and writing. A handle in a transaction is kept.
     */
    public void closeDatabase(){
        if(database!=null && !database.inTransaction()){
            // Reopens the same path, so after this the instance holds a fresh handle on the same
            // file; when database is null or a transaction is active, nothing happens at all.
            reloadDatabase();
        }
    }

    public void beginTransaction(){
        if(database!=null){
            // Android transactions on one handle nest, and every beginTransaction needs a matching
            // endTransaction on that same handle; this is why closeDatabase refuses to reopen
            // while inTransaction reports true.
            database.beginTransaction();
        }
    }

    public boolean inTransaction(){

        // Returns false both when no transaction is active and when there is no handle, so callers
        // can't tell those two cases apart from this result.
        if(database!=null)
            return database.inTransaction();

        return false;
    }

    public void endTransaction(){
        if(database!=null){
            // Commits the work done since the matching beginTransaction only if
            // setTransactionSuccessful was called in between; otherwise that work is rolled back
            // when this runs.
            database.endTransaction();
        }
    }

    public void setTransactionSuccessful(){
        // Only marks the current transaction as successful; nothing is committed to the file until
        // endTransaction is called on the same handle.
        if(database!=null)
            database.setTransactionSuccessful();
    }

    public boolean isSameAsBackup(){
        // Compares only the structure of the live file and the backup copy, that is the table
        // names and the column names of each table; row contents are never compared.
        List<String> tables = new ArrayList<>();
        List<String> backupTables = new ArrayList<>();

        Cursor c = null;
        Cursor bc = null;

        boolean isMatched;

        // The backup copy is kept in the app's files folder under the same file name as the live
        // database in the databases folder.
        String backupFullPath = "/data/data/com.velrevio.quickresume/files"+ File.separator+"QuickResume.sqlite";

        // If no backup file exists here, SQLite creates an empty one with no tables, so the table
        // counts differ and the method returns false unless the live file also has no tables.
        SQLiteDatabase backupDb = SQLiteDatabase.openOrCreateDatabase(backupFullPath,null);


        // isMatched starts false and only columnsMatch can set it to true, so two files that both
        // have zero tables still give false, since the loop never runs a single comparison.
        isMatched = false;
        // Both name queries sort by name, so matching files produce identical lists that can be
        // compared position by position below.
        Cursor tableCursor = database.rawQuery("select name from sqlite_master where type='table' order by name",null);
        Cursor backupTableCursor = backupDb.rawQuery("select name from sqlite_master where type='table' order by name",null);


        // Different table counts end the check at once, skipping the name and column comparisons;
        // isMatched is still false here.
        if(tableCursor.getCount() == backupTableCursor.getCount()){
            while(tableCursor.moveToNext()){
                tables.add(tableCursor.getString(0));
            }

            while(backupTableCursor.moveToNext()){
                backupTables.add(backupTableCursor.getString(0));
            }

            // List.equals needs the same names in the same order; with both lists sorted this
            // means the same set of table names. For example [A, B] against [A, C] fails here and
            // no column check runs.
            if(tables.equals(backupTables)){
                for(int i=0;i<tables.size();i++){
                    // Selects all rows without a filter, but only the cursors' column names are
                    // used, so two files with the same schema and different data count as
                    // matching.
                    c =  database.query(tables.get(i),null,null,null,null,null,null);
                    bc = backupDb.query(backupTables.get(i),null,null,null,null,null,null);

                    isMatched = columnsMatch(c,bc);
                    c.close();
                    bc.close();
                    // The first table whose columns differ stops the loop with isMatched false;
                    // later tables are not checked at all.
                    if(!isMatched){
                        break;
                    }
                }

            }

        }


        // Closes the two name cursors and the backup handle opened in this method; the live
        // database handle is left open for the rest of the app.
        tableCursor.close();
        backupTableCursor.close();
        if(c!=null){
            c.close();
        }
        if(bc!=null){
            bc.close();
        }
        backupDb.close();

        return isMatched;
    }

    public boolean columnsMatch(Cursor c, Cursor backupC){
        // Copies each cursor's column names in result order and compares the lists with
        // List.equals, so both order and exact spelling count: [Z_PK, ZNAME] against [ZNAME, Z_PK]
        // gives false.
        List<String> columns = new ArrayList<>();
        List<String> backupColumns = new ArrayList<>();

        boolean isMatched = false;
        if(c.getColumnCount() == c.getColumnCount()){

            String s[] = c.getColumnNames();
            for(int j=0;j<c.getColumnNames().length;j++){
                columns.add(s[j]);
            }

            s = backupC.getColumnNames();
            for(int j=0;j<backupC.getColumnNames().length;j++){
                backupColumns.add(s[j]);
            }

            if(backupColumns.equals(columns)){
                isMatched = true;
            }else{
                return false;
            }


        }
        return isMatched;
    }

    public List<ZTBRESUME> queryResumes(){
        ZTBRESUME ztbresume;
        // With no handle the shared list comes back unchanged, still holding whatever rows the
        // last successful call loaded.
        if(database!=null){

            // Clearing before the query is what makes an empty table come back as an empty list
            // rather than as the rows from the previous call.
            resumes.clear();

            // Selects all columns, ordered by ZDISPLAYORDER ascending; the returned list keeps
            // that order, so the first element has the lowest display order.
            Cursor cursor = database.query("ZTB_RESUME", null, null, null, null, null, "ZDISPLAYORDER ASC");
            if(cursor!=null){
                if(cursor.moveToFirst()){
                    do{
                        ztbresume = new ZTBRESUME();

                        // Each value is looked up by column name through getColumnIndex, so the
                        // physical column order in the table does not matter, but every named
                        // column has to exist in ZTB_RESUME.
                        ztbresume.setZ_PK(cursor.getInt(cursor.getColumnIndex("Z_PK")));
                        ztbresume.setZ_ENT(cursor.getInt(cursor.getColumnIndex("Z_ENT")));
                        ztbresume.setZ_OPT(cursor.getInt(cursor.getColumnIndex("Z_OPT")));

                        ztbresume.setZDISPLAYORDER(cursor.getInt(cursor.getColumnIndex("ZDISPLAYORDER")));
                        ztbresume.setZMODOULECOUNT(cursor.getInt(cursor.getColumnIndex("ZMODOULECOUNT")));
                        ztbresume.setZPDFSTYLE(cursor.getInt(cursor.getColumnIndex("ZPDFSTYLE")));
                        ztbresume.setZATTRIBUTE(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE")));
                        ztbresume.setZATTRIBUTE1(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE1")));
                        ztbresume.setZATTRIBUTE2(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE2")));
                        ztbresume.setZATTRIBUTE3(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE3")));
                        ztbresume.setZATTRIBUTE4(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE4")));
                        ztbresume.setZATTRIBUTE5(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE5")));
                        ztbresume.setZATTRIBUTE6(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE6")));
                        ztbresume.setZATTRIBUTE7(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE7")));
                        ztbresume.setZATTRIBUTE8(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE8")));
                        ztbresume.setZATTRIBUTE9(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE9")));
                        ztbresume.setZCREATTIME(cursor.getString(cursor.getColumnIndex("ZCREATTIME")));
                        ztbresume.setZMODIFIEDTIME(cursor.getString(cursor.getColumnIndex("ZMODIFIEDTIME")));
                        ztbresume.setZPDFNAME(cursor.getString(cursor.getColumnIndex("ZPDFNAME")));
                        ztbresume.setZPHOTONAME(cursor.getString(cursor.getColumnIndex("ZPHOTONAME")));
                        ztbresume.setZRESUMENAME(cursor.getString(cursor.getColumnIndex("ZRESUMENAME")));


                        // Each row gets a new entity object, so the list holds exactly one object
                        // per row, in the order of the query.
                        resumes.add(ztbresume);

                    }while(cursor.moveToNext());
                }

            }
            // The cursor is closed only after the last row has been copied, so no entity refers to
            // it afterwards.
            cursor.close();

        }


        return resumes;
    }

    public List<ZTBALLMODULE> queryModules(int RESUME_PK){

        ZTBALLMODULE ztballmodule;

        // The key is bound through a ? placeholder as text; because the column compares as a
        // number, RESUME_PK 7 becomes whereArgs {"7"} and matches the module rows whose
        // ZREL_RESUME is 7.
        String REL_RESUME = "ZREL_RESUME=?";
        String[] whereArgs={String.valueOf(RESUME_PK)};

        if(database!=null){

            // deleteResume also runs this query, so deleting a resume refills the same list that
            // an earlier queryModules call returned to a caller.
            modules.clear();

            // Ascending by ZDISPLAYORDER, like queryResumes; the modules that insertDefaultModules
            // gives order 1000 therefore come last.
            Cursor cursor = database.query("ZTB_ALLMODULE", null, REL_RESUME, whereArgs, null, null, "ZDISPLAYORDER ASC");

            if(cursor!=null){
                if(cursor.moveToFirst()){
                    do{

                        ztballmodule = new ZTBALLMODULE();

                        ztballmodule.setZ_PK(cursor.getInt(cursor.getColumnIndex("Z_PK")));
                        ztballmodule.setZ_ENT(cursor.getInt(cursor.getColumnIndex("Z_ENT")));
                        ztballmodule.setZ_OPT(cursor.getInt(cursor.getColumnIndex("Z_OPT")));

                        // Read as an int; the entry inserts set it to 1 on the owning module when
                        // they add an entry row to it.
                        ztballmodule.setZCONTENT(cursor.getInt(cursor.getColumnIndex("ZCONTENT")));
                        ztballmodule.setZDISPLAYORDER(cursor.getInt(cursor.getColumnIndex("ZDISPLAYORDER")));
                        ztballmodule.setZHIDDEN(cursor.getInt(cursor.getColumnIndex("ZHIDDEN")));
                        ztballmodule.setZNO(cursor.getInt(cursor.getColumnIndex("ZNO")));
                        ztballmodule.setZDIY(cursor.getInt(cursor.getColumnIndex("ZDIY")));
                        ztballmodule.setZREL_RESUME(cursor.getInt(cursor.getColumnIndex("ZREL_RESUME")));
                        ztballmodule.setZATTRIBUTE(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE")));
                        ztballmodule.setZATTRIBUTE1(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE1")));
                        ztballmodule.setZATTRIBUTE2(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE2")));
                        ztballmodule.setZATTRIBUTE3(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE3")));
                        ztballmodule.setZATTRIBUTE4(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE4")));
                        ztballmodule.setZATTRIBUTE5(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE5")));
                        ztballmodule.setZATTRIBUTE6(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE6")));
                        ztballmodule.setZATTRIBUTE7(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE7")));
                        ztballmodule.setZATTRIBUTE8(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE8")));
                        ztballmodule.setZATTRIBUTE9(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE9")));

                        // For rows made by insertDefaultModules these three come from the
                        // controllerID, controllerImg and controllerName resource arrays; the
                        // first default module has empty controller and image strings.
                        ztballmodule.setZCONTROLLERNAME(cursor.getString(cursor.getColumnIndex("ZCONTROLLERNAME")));
                        ztballmodule.setZIMAGE(cursor.getString(cursor.getColumnIndex("ZIMAGE")));
                        ztballmodule.setZNAME(cursor.getString(cursor.getColumnIndex("ZNAME")));

                        modules.add(ztballmodule);

                    }while(cursor.moveToNext());
                }
            }

            cursor.close();

        }

        return modules;
    }

    public List<ZTBPARENT> queryParents(int MODULE_PK){

        ZTBPARENT ztbparent;

        // Filters by owning module only, so rows of every Z_ENT linked to that module come back
        // together in one list.
        String REL_MODULE = "ZREL_ALLMODULE=?";
        String[] whereArgs={String.valueOf(MODULE_PK)};

        if(database!=null){

            // The parents list is shared with queryParentsByModuleAndEnt, so this clear also wipes
            // the result that method returned to its caller earlier.
            parents.clear();


            // Descending, unlike the resume and module queries: rows with display orders 0, 1 and
            // 2 come back in the order 2, 1, 0.
            Cursor cursor = database.query("ZTB_PARENT", null, REL_MODULE, whereArgs, null, null, "ZDISPLAYORDER "+"DESC");

            if(cursor!=null){
                if(cursor.moveToFirst()){
                    do{

                        ztbparent = new ZTBPARENT();

                        // A ZTB_PARENT row carries the columns of every kind of entry; each insert
                        // and update pair below writes only its own group, and every column is
                        // read back here regardless of kind.
                        ztbparent.setZ_PK(cursor.getInt(cursor.getColumnIndex("Z_PK")));
                        ztbparent.setZ_ENT(cursor.getInt(cursor.getColumnIndex("Z_ENT")));
                        ztbparent.setZ_OPT(cursor.getInt(cursor.getColumnIndex("Z_OPT")));


                        ztbparent.setZDISPLAYORDER(cursor.getInt(cursor.getColumnIndex("ZDISPLAYORDER")));
                        ztbparent.setZREL_ALLMODULE(cursor.getInt(cursor.getColumnIndex("ZREL_ALLMODULE")));
                        ztbparent.setZENABLE(cursor.getInt(cursor.getColumnIndex("ZENABLE")));

                        // Three separate sort-date columns read as long: ZSORTDATE is written by
                        // the date pair, ZSORTDATE1 by the education pair and ZSORTDATE2 by the
                        // work pair; the queries here still order only by ZDISPLAYORDER.
                        ztbparent.setZSORTDATE(cursor.getLong(cursor.getColumnIndex("ZSORTDATE")));
                        ztbparent.setZSORTDATE1(cursor.getLong(cursor.getColumnIndex("ZSORTDATE1")));
                        ztbparent.setZSORTDATE2(cursor.getLong(cursor.getColumnIndex("ZSORTDATE2")));

                        ztbparent.setZATTRIBUTE(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE")));
                        ztbparent.setZATTRIBUTE1(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE1")));
                        ztbparent.setZATTRIBUTE2(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE2")));
                        ztbparent.setZATTRIBUTE3(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE3")));
                        ztbparent.setZATTRIBUTE4(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE4")));
                        ztbparent.setZATTRIBUTE5(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE5")));
                        ztbparent.setZATTRIBUTE6(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE6")));
                        ztbparent.setZATTRIBUTE7(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE7")));
                        ztbparent.setZATTRIBUTE8(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE8")));
                        ztbparent.setZATTRIBUTE9(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE9")));

                        // ZSTRING is written by most entry kinds below, so its meaning depends on
                        // the row's Z_ENT rather than on this column alone.
                        ztbparent.setZSTRING(cursor.getString(cursor.getColumnIndex("ZSTRING")));
                        ztbparent.setZDATE(cursor.getString(cursor.getColumnIndex("ZDATE")));
                        ztbparent.setZNAME(cursor.getString(cursor.getColumnIndex("ZNAME")));
                        ztbparent.setZADDRESS(cursor.getString(cursor.getColumnIndex("ZADDRESS")));
                        ztbparent.setZAPT(cursor.getString(cursor.getColumnIndex("ZAPT")));
                        ztbparent.setZBIRTHDATE(cursor.getString(cursor.getColumnIndex("ZBIRTHDATE")));
                        ztbparent.setZCITY(cursor.getString(cursor.getColumnIndex("ZCITY")));
                        ztbparent.setZCOUNTRY(cursor.getString(cursor.getColumnIndex("ZCOUNTRY")));
                        ztbparent.setZEMAIL(cursor.getString(cursor.getColumnIndex("ZEMAIL")));
                        ztbparent.setZFAX(cursor.getString(cursor.getColumnIndex("ZFAX")));
                        ztbparent.setZFIRSTNAME(cursor.getString(cursor.getColumnIndex("ZFIRSTNAME")));
                        ztbparent.setZLASTNAME(cursor.getString(cursor.getColumnIndex("ZLASTNAME")));
                        ztbparent.setZPHOTO(cursor.getString(cursor.getColumnIndex("ZPHOTO")));
                        ztbparent.setZPHOTONO(cursor.getString(cursor.getColumnIndex("ZPHOTONO")));
                        ztbparent.setZSTATE(cursor.getString(cursor.getColumnIndex("ZSTATE")));
                        ztbparent.setZZIP(cursor.getString(cursor.getColumnIndex("ZZIP")));

                        // The address group, with its own city, country, name, state and zip
                        // columns, written only by updateParentAddress, insertParentAddress and
                        // insertParent.
                        ztbparent.setZCITY1(cursor.getString(cursor.getColumnIndex("ZCITY1")));
                        ztbparent.setZCOUNTRY1(cursor.getString(cursor.getColumnIndex("ZCOUNTRY1")));
                        ztbparent.setZFIRSTNAME1(cursor.getString(cursor.getColumnIndex("ZFIRSTNAME1")));
                        ztbparent.setZLASTENAME(cursor.getString(cursor.getColumnIndex("ZLASTENAME")));
                        ztbparent.setZSTATE1(cursor.getString(cursor.getColumnIndex("ZSTATE1")));
                        ztbparent.setZSTREETADDRESS(cursor.getString(cursor.getColumnIndex("ZSTREETADDRESS")));
                        ztbparent.setZZIP1(cursor.getString(cursor.getColumnIndex("ZZIP1")));

                        // Education group, written by the education pair; the start and end
                        // columns here are separate from the work group's ZSTART and ZEND.
                        ztbparent.setZDEGREE(cursor.getString(cursor.getColumnIndex("ZDEGREE")));
                        ztbparent.setZENDDATE(cursor.getString(cursor.getColumnIndex("ZENDDATE")));
                        ztbparent.setZMAJOR(cursor.getString(cursor.getColumnIndex("ZMAJOR")));
                        ztbparent.setZSCHOOL(cursor.getString(cursor.getColumnIndex("ZSCHOOL")));
                        ztbparent.setZSTARTDATE(cursor.getString(cursor.getColumnIndex("ZSTARTDATE")));

                        // Work group, written by updateParentWork and insertParentWork.
                        ztbparent.setZCOMPANY(cursor.getString(cursor.getColumnIndex("ZCOMPANY")));
                        ztbparent.setZCURENTJOB(cursor.getString(cursor.getColumnIndex("ZCURENTJOB")));
                        ztbparent.setZEND(cursor.getString(cursor.getColumnIndex("ZEND")));
                        ztbparent.setZLOCATION(cursor.getString(cursor.getColumnIndex("ZLOCATION")));
                        ztbparent.setZPOSITION(cursor.getString(cursor.getColumnIndex("ZPOSITION")));
                        ztbparent.setZSTART(cursor.getString(cursor.getColumnIndex("ZSTART")));
                        ztbparent.setZWORKTIME(cursor.getString(cursor.getColumnIndex("ZWORKTIME")));

                        // Language group, written by the language pair and by insertParent.
                        ztbparent.setZLANGUAGENAME(cursor.getString(cursor.getColumnIndex("ZLANGUAGENAME")));
                        ztbparent.setZPROFICIENCY(cursor.getString(cursor.getColumnIndex("ZPROFICIENCY")));

                        // Reference group, which has its own email column ZEMAIL1, separate from
                        // the contact email ZEMAIL.
                        ztbparent.setZCOMPANYNAME(cursor.getString(cursor.getColumnIndex("ZCOMPANYNAME")));
                        ztbparent.setZEMAIL1(cursor.getString(cursor.getColumnIndex("ZEMAIL1")));
                        ztbparent.setZPERSONNAME(cursor.getString(cursor.getColumnIndex("ZPERSONNAME")));
                        ztbparent.setZPHONE(cursor.getString(cursor.getColumnIndex("ZPHONE")));


                        parents.add(ztbparent);

                    }while(cursor.moveToNext());
                }
            }

            // The cursor is closed inside the handle check, so it is closed on every path that
            // opened it.
            cursor.close();
        }

        return parents;

    }

    public List<ZTBPARENT> queryParentsByModuleAndEnt(int ModuleEnt,int MODULE_PK){

        ZTBPARENT ztbparent;

        // Both conditions must hold, so Z_ENT narrows a module's rows to one kind. ModuleEnt 4
        // with MODULE_PK 12 gives whereArgs {"4", "12"}, and the argument order has to follow the
        // order of the placeholders.
        String REL_MODULE = "Z_ENT=? and ZREL_ALLMODULE=?";
        String[] whereArgs = {String.valueOf(ModuleEnt),String.valueOf(MODULE_PK)};

        if(database!=null){
            // Clears the same parents list that queryParents fills, so the two queries overwrite
            // each other's result.
            parents.clear();

            // Same descending display order as queryParents, so both methods return rows in
            // matching order.
            Cursor cursor = database.query("ZTB_PARENT", null, REL_MODULE, whereArgs, null, null, "ZDISPLAYORDER "+"DESC");

            if(cursor!=null){
                if(cursor.moveToFirst()){
                    do{

                        ztbparent = new ZTBPARENT();

                        // The column mapping repeats queryParents line for line; a column added to
                        // one of the two methods also has to be added to the other for both to
                        // return the same fields.
                        ztbparent.setZ_PK(cursor.getInt(cursor.getColumnIndex("Z_PK")));
                        ztbparent.setZ_ENT(cursor.getInt(cursor.getColumnIndex("Z_ENT")));
                        ztbparent.setZ_OPT(cursor.getInt(cursor.getColumnIndex("Z_OPT")));


                        ztbparent.setZDISPLAYORDER(cursor.getInt(cursor.getColumnIndex("ZDISPLAYORDER")));
                        ztbparent.setZREL_ALLMODULE(cursor.getInt(cursor.getColumnIndex("ZREL_ALLMODULE")));
                        ztbparent.setZENABLE(cursor.getInt(cursor.getColumnIndex("ZENABLE")));

                        ztbparent.setZSORTDATE(cursor.getLong(cursor.getColumnIndex("ZSORTDATE")));
                        ztbparent.setZSORTDATE1(cursor.getLong(cursor.getColumnIndex("ZSORTDATE1")));
                        ztbparent.setZSORTDATE2(cursor.getLong(cursor.getColumnIndex("ZSORTDATE2")));

                        ztbparent.setZATTRIBUTE(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE")));
                        ztbparent.setZATTRIBUTE1(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE1")));
                        ztbparent.setZATTRIBUTE2(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE2")));
                        ztbparent.setZATTRIBUTE3(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE3")));
                        ztbparent.setZATTRIBUTE4(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE4")));
                        ztbparent.setZATTRIBUTE5(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE5")));
                        ztbparent.setZATTRIBUTE6(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE6")));
                        ztbparent.setZATTRIBUTE7(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE7")));
                        ztbparent.setZATTRIBUTE8(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE8")));
                        ztbparent.setZATTRIBUTE9(cursor.getString(cursor.getColumnIndex("ZATTRIBUTE9")));

                        ztbparent.setZSTRING(cursor.getString(cursor.getColumnIndex("ZSTRING")));
                        ztbparent.setZDATE(cursor.getString(cursor.getColumnIndex("ZDATE")));
                        ztbparent.setZNAME(cursor.getString(cursor.getColumnIndex("ZNAME")));
                        ztbparent.setZADDRESS(cursor.getString(cursor.getColumnIndex("ZADDRESS")));
                        ztbparent.setZAPT(cursor.getString(cursor.getColumnIndex("ZAPT")));
                        ztbparent.setZBIRTHDATE(cursor.getString(cursor.getColumnIndex("ZBIRTHDATE")));
                        ztbparent.setZCITY(cursor.getString(cursor.getColumnIndex("ZCITY")));
                        ztbparent.setZCOUNTRY(cursor.getString(cursor.getColumnIndex("ZCOUNTRY")));
                        ztbparent.setZEMAIL(cursor.getString(cursor.getColumnIndex("ZEMAIL")));
                        ztbparent.setZFAX(cursor.getString(cursor.getColumnIndex("ZFAX")));
                        ztbparent.setZFIRSTNAME(cursor.getString(cursor.getColumnIndex("ZFIRSTNAME")));
                        ztbparent.setZLASTNAME(cursor.getString(cursor.getColumnIndex("ZLASTNAME")));
                        ztbparent.setZPHOTO(cursor.getString(cursor.getColumnIndex("ZPHOTO")));
                        ztbparent.setZPHOTONO(cursor.getString(cursor.getColumnIndex("ZPHOTONO")));
                        ztbparent.setZSTATE(cursor.getString(cursor.getColumnIndex("ZSTATE")));
                        ztbparent.setZZIP(cursor.getString(cursor.getColumnIndex("ZZIP")));

                        ztbparent.setZCITY1(cursor.getString(cursor.getColumnIndex("ZCITY1")));
                        ztbparent.setZCOUNTRY1(cursor.getString(cursor.getColumnIndex("ZCOUNTRY1")));
                        ztbparent.setZFIRSTNAME1(cursor.getString(cursor.getColumnIndex("ZFIRSTNAME1")));
                        ztbparent.setZLASTENAME(cursor.getString(cursor.getColumnIndex("ZLASTENAME")));
                        ztbparent.setZSTATE1(cursor.getString(cursor.getColumnIndex("ZSTATE1")));
                        ztbparent.setZSTREETADDRESS(cursor.getString(cursor.getColumnIndex("ZSTREETADDRESS")));
                        ztbparent.setZZIP1(cursor.getString(cursor.getColumnIndex("ZZIP1")));

                        ztbparent.setZDEGREE(cursor.getString(cursor.getColumnIndex("ZDEGREE")));
                        ztbparent.setZENDDATE(cursor.getString(cursor.getColumnIndex("ZENDDATE")));
                        ztbparent.setZMAJOR(cursor.getString(cursor.getColumnIndex("ZMAJOR")));
                        ztbparent.setZSCHOOL(cursor.getString(cursor.getColumnIndex("ZSCHOOL")));
                        ztbparent.setZSTARTDATE(cursor.getString(cursor.getColumnIndex("ZSTARTDATE")));

                        ztbparent.setZCOMPANY(cursor.getString(cursor.getColumnIndex("ZCOMPANY")));
                        ztbparent.setZCURENTJOB(cursor.getString(cursor.getColumnIndex("ZCURENTJOB")));
                        ztbparent.setZEND(cursor.getString(cursor.getColumnIndex("ZEND")));
                        ztbparent.setZLOCATION(cursor.getString(cursor.getColumnIndex("ZLOCATION")));
                        ztbparent.setZPOSITION(cursor.getString(cursor.getColumnIndex("ZPOSITION")));
                        ztbparent.setZSTART(cursor.getString(cursor.getColumnIndex("ZSTART")));
                        ztbparent.setZWORKTIME(cursor.getString(cursor.getColumnIndex("ZWORKTIME")));

                        ztbparent.setZLANGUAGENAME(cursor.getString(cursor.getColumnIndex("ZLANGUAGENAME")));
                        ztbparent.setZPROFICIENCY(cursor.getString(cursor.getColumnIndex("ZPROFICIENCY")));

                        ztbparent.setZCOMPANYNAME(cursor.getString(cursor.getColumnIndex("ZCOMPANYNAME")));
                        ztbparent.setZEMAIL1(cursor.getString(cursor.getColumnIndex("ZEMAIL1")));
                        ztbparent.setZPERSONNAME(cursor.getString(cursor.getColumnIndex("ZPERSONNAME")));
                        ztbparent.setZPHONE(cursor.getString(cursor.getColumnIndex("ZPHONE")));


                        parents.add(ztbparent);

                    }while(cursor.moveToNext());
                }
            }

            cursor.close();
        }

        return parents;

    }

    public void updateParentContact(ZTBPARENT parent){
        if(database!=null){
            // Writes only the contact columns; Z_ENT, Z_OPT, display order and the module link
            // keep their stored values.
            ContentValues values = new ContentValues();
            values.put("ZADDRESS", parent.getZADDRESS());
            values.put("ZAPT", parent.getZAPT());
            values.put("ZBIRTHDATE", parent.getZBIRTHDATE());
            values.put("ZCITY", parent.getZCITY());
            values.put("ZCOUNTRY", parent.getZCOUNTRY());
            values.put("ZEMAIL", parent.getZEMAIL());
            values.put("ZFAX", parent.getZFAX());
            values.put("ZFIRSTNAME", parent.getZFIRSTNAME());
            values.put("ZLASTNAME", parent.getZLASTNAME());
            values.put("ZPHOTO", parent.getZPHOTO());
            values.put("ZPHOTONO", parent.getZPHOTONO());
            values.put("ZSTATE", parent.getZSTATE());
            values.put("ZZIP", parent.getZZIP());

            String REL_PARENT_PK="Z_PK=?";
            String[] whereArgs=new String[]{String.valueOf(parent.getZ_PK())};

            // The row is found by Z_PK; if no row has that key, update changes nothing and raises
            // no error, and the count of changed rows is not used.
            database.update("ZTB_PARENT",values,REL_PARENT_PK, whereArgs);
        }
    }

    public void insertParentWithModule(ZTBPARENT parent){
        if(database!=null){
            ContentValues values = new ContentValues();
            // The new row always gets Z_OPT 1, Z_ENT 4 and display order 0 whatever the passed
            // object holds; only the module link and the contact columns come from parent.
            values.put("Z_OPT",1);
            values.put("Z_ENT",4);
            values.put("ZDISPLAYORDER",0);
            values.put("ZREL_ALLMODULE",parent.getZREL_ALLMODULE());
            values.put("ZADDRESS", parent.getZADDRESS());
            values.put("ZAPT", parent.getZAPT());
            values.put("ZBIRTHDATE", parent.getZBIRTHDATE());
            values.put("ZCITY", parent.getZCITY());
            values.put("ZCOUNTRY", parent.getZCOUNTRY());
            values.put("ZEMAIL", parent.getZEMAIL());
            values.put("ZFAX", parent.getZFAX());
            values.put("ZFIRSTNAME", parent.getZFIRSTNAME());
            values.put("ZLASTNAME", parent.getZLASTNAME());
            values.put("ZPHOTO", parent.getZPHOTO());
            values.put("ZPHOTONO", parent.getZPHOTONO());
            values.put("ZSTATE", parent.getZSTATE());
            values.put("ZZIP", parent.getZZIP());

            // insert returns the new rowid, or -1 when the row can't be written; that value is
            // passed on as Z_MAX unchanged.
            long insertPK = database.insert("ZTB_PARENT",null,values);

            //--Add primary key count number
            Z_PRIMARYKEY primaryKey = queryPrimaryKey(4);
            // updatePrimaryKey writes only for entities 1, 2 and 11, so with entity 4 this step
            // leaves Z_PRIMARYKEY as it was.
            primaryKey.Z_MAX = insertPK;
            updatePrimaryKey(primaryKey);

            //update module content
            values = new ContentValues();
            // Sets ZCONTENT to 1 on the module whose Z_PK equals the entry's ZREL_ALLMODULE, even
            // when it is 1 already; none of the delete methods in this class sets it back to 0.
            values.put("ZCONTENT",1);

            database.update("ZTB_ALLMODULE",values, "Z_PK=?",new String[]{String.valueOf(parent.getZREL_ALLMODULE())});
        }

    }

    public void updateParentString(int PARENT_PK,String args){
        if(database!=null) {
            ContentValues values = new ContentValues();
            // Changes only ZSTRING on the row whose Z_PK is PARENT_PK; all other columns are left
            // as stored.
            values.put("ZSTRING",args);

            String rel_parent = "Z_PK=?";
            String[] whereArgs=new String[]{String.valueOf(PARENT_PK)};

            LogUtils.log(getClass().getName(),args+"|||");

            // Like the other updates this runs outside any transaction of its own unless the
            // caller has begun one through beginTransaction.
            database.update("ZTB_PARENT",values, rel_parent, whereArgs);

        }
    }

    public void insertParentString(ZTBPARENT parent){
        if(database!=null) {
            ContentValues values = new ContentValues();

            // Writes just the kind, link, text and display order; every other column gets the
            // table's default value.
            values.put("Z_OPT",1);
            // Unlike insertParentWithModule, the entity comes from the passed object, and the
            // counter step below looks up that same entity.
            values.put("Z_ENT",parent.getZ_ENT());
            values.put("ZREL_ALLMODULE",parent.getZREL_ALLMODULE());
            values.put("ZSTRING",parent.getZSTRING());
            values.put("ZDISPLAYORDER",parent.getZDISPLAYORDER());

            long insertPK = database.insert("ZTB_PARENT",null,values);

            //--Add primary key count number
            Z_PRIMARYKEY primaryKey = queryPrimaryKey(parent.getZ_ENT());
            // The counter is written only when the passed Z_ENT is 1, 2 or 11; for any other
            // entity Z_PRIMARYKEY stays as it was.
            primaryKey.Z_MAX = insertPK;
            updatePrimaryKey(primaryKey);

            //update module content
            values = new ContentValues();
            // Marks the owning module as having content, the same step every per-section insert
            // ends with.
            values.put("ZCONTENT",1);

            database.update("ZTB_ALLMODULE",values, "Z_PK=?",new String[]{String.valueOf(parent.getZREL_ALLMODULE())});

        }
    }

    public void updateParentEducation(ZTBPARENT parent){
        if(database!=null) {
            ContentValues values = new ContentValues();

            // Display order and ZSORTDATE1 are written alongside the education text fields, so
            // reordering and editing the entry both go through this one call.
            values.put("ZDISPLAYORDER",parent.getZDISPLAYORDER());
            values.put("ZDEGREE",parent.getZDEGREE());
            values.put("ZENDDATE",parent.getZENDDATE());
            values.put("ZMAJOR",parent.getZMAJOR());
            values.put("ZSCHOOL",parent.getZSCHOOL());
            values.put("ZSORTDATE1",parent.getZSORTDATE1());
            values.put("ZSTARTDATE",parent.getZSTARTDATE());
            values.put("ZSTRING",parent.getZSTRING());

            String rel_parent = "Z_PK=?";
            String[] whereArgs=new String[]{String.valueOf(parent.getZ_PK())};

            database.update("ZTB_PARENT",values, rel_parent, whereArgs);

        }
    }

    public void insertParentEducation(ZTBPARENT parent){
        if(database!=null) {
            ContentValues values = new ContentValues();

            // Uses the same column set as updateParentEducation plus the kind, Z_OPT 1 and the
            // module link, so a row written here can be edited later by that update.
            values.put("Z_ENT",parent.getZ_ENT());
            values.put("Z_OPT",1);
            values.put("ZREL_ALLMODULE",parent.getZREL_ALLMODULE());
            values.put("ZDISPLAYORDER",parent.getZDISPLAYORDER());
            values.put("ZDEGREE",parent.getZDEGREE());
            values.put("ZENDDATE",parent.getZENDDATE());
            values.put("ZMAJOR",parent.getZMAJOR());
            values.put("ZSCHOOL",parent.getZSCHOOL());
            values.put("ZSORTDATE1",parent.getZSORTDATE1());
            values.put("ZSTARTDATE",parent.getZSTARTDATE());
            values.put("ZSTRING",parent.getZSTRING());
            long insertPK = database.insert("ZTB_PARENT",null,values);

            //--Add primary key count number
            Z_PRIMARYKEY primaryKey = queryPrimaryKey(parent.getZ_ENT());
            // Counter for the row's own entity, written only when it is 1, 2 or 11.
            primaryKey.Z_MAX = insertPK;
            updatePrimaryKey(primaryKey);

            //update module content
            values = new ContentValues();
            values.put("ZCONTENT",1);

            // Sets the owning module's ZCONTENT to 1 after the row is added.
            database.update("ZTB_ALLMODULE",values, "Z_PK=?",new String[]{String.valueOf(parent.getZREL_ALLMODULE())});

        }
    }

    public void updateParentWork(ZTBPARENT parent){
        if(database!=null){
            ContentValues values = new ContentValues();
            // Writes ZSORTDATE2 and display order together with the work fields, all by Z_PK.
            values.put("ZDISPLAYORDER",parent.getZDISPLAYORDER());
            values.put("ZSORTDATE2",parent.getZSORTDATE2());
            values.put("ZSTRING",parent.getZSTRING());
            values.put("ZCOMPANY",parent.getZCOMPANY());
            values.put("ZCURENTJOB",parent.getZCURENTJOB());
            values.put("ZEND",parent.getZEND());
            values.put("ZLOCATION",parent.getZLOCATION());
            values.put("ZPOSITION",parent.getZPOSITION());
            values.put("ZSTART",parent.getZSTART());
            values.put("ZWORKTIME",parent.getZWORKTIME());

            String rel_parent = "Z_PK=?";
            String[] whereArgs=new String[]{String.valueOf(parent.getZ_PK())};

            database.update("ZTB_PARENT",values, rel_parent, whereArgs);
        }
    }

    public void insertParentWork(ZTBPARENT parent){
        if(database!=null){
            ContentValues values = new ContentValues();

            // Same column set as updateParentWork plus the kind, Z_OPT 1 and the module link.
            values.put("Z_ENT",parent.getZ_ENT());
            values.put("Z_OPT",1);
            values.put("ZREL_ALLMODULE",parent.getZREL_ALLMODULE());
            values.put("ZDISPLAYORDER",parent.getZDISPLAYORDER());
            values.put("ZSORTDATE2",parent.getZSORTDATE2());
            values.put("ZSTRING",parent.getZSTRING());
            values.put("ZCOMPANY",parent.getZCOMPANY());
            values.put("ZCURENTJOB",parent.getZCURENTJOB());
            values.put("ZEND",parent.getZEND());
            values.put("ZLOCATION",parent.getZLOCATION());
            values.put("ZPOSITION",parent.getZPOSITION());
            values.put("ZSTART",parent.getZSTART());
            values.put("ZWORKTIME",parent.getZWORKTIME());

            // The returned rowid is not kept, so this insert goes straight to the module update
            // without a Z_PRIMARYKEY step.
            database.insert("ZTB_PARENT",null,values);

            //update module content
            values = new ContentValues();
            values.put("ZCONTENT",1);

            // Sets the owning module's ZCONTENT to 1.
            database.update("ZTB_ALLMODULE",values, "Z_PK=?",new String[]{String.valueOf(parent.getZREL_ALLMODULE())});

        }
    }

    public void updateParentLanguage(ZTBPARENT parent){
        if(database!=null){
            ContentValues values = new ContentValues();
            // Only display order, name and proficiency change; ZSTRING is not part of the language
            // group.
            values.put("ZDISPLAYORDER",parent.getZDISPLAYORDER());
            values.put("ZLANGUAGENAME",parent.getZLANGUAGENAME());
            values.put("ZPROFICIENCY",parent.getZPROFICIENCY());

            String rel_parent = "Z_PK=?";
            String[] whereArgs=new String[]{String.valueOf(parent.getZ_PK())};

            database.update("ZTB_PARENT",values, rel_parent, whereArgs);
        }
    }

    public void insertParentLanguage(ZTBPARENT parent){
        if(database!=null){
            ContentValues values = new ContentValues();

            // Language rows carry no ZSTRING or sort date; only kind, Z_OPT 1, link, order and the
            // two language fields are written.
            values.put("Z_ENT",parent.getZ_ENT());
            values.put("Z_OPT",1);
            values.put("ZREL_ALLMODULE",parent.getZREL_ALLMODULE());
            values.put("ZDISPLAYORDER",parent.getZDISPLAYORDER());
            values.put("ZLANGUAGENAME",parent.getZLANGUAGENAME());
            values.put("ZPROFICIENCY",parent.getZPROFICIENCY());

            long insertPK = database.insert("ZTB_PARENT",null,values);

            //--Add primary key count number
            Z_PRIMARYKEY primaryKey = queryPrimaryKey(parent.getZ_ENT());
            // Counter for the row's entity, written only when it is 1, 2 or 11.
            primaryKey.Z_MAX = insertPK;
            updatePrimaryKey(primaryKey);

            //update module content
            values = new ContentValues();
            values.put("ZCONTENT",1);

            // Sets the owning module's ZCONTENT to 1.
            database.update("ZTB_ALLMODULE",values, "Z_PK=?",new String[]{String.valueOf(parent.getZREL_ALLMODULE())});

        }
    }

    public void updateParentDate(ZTBPARENT parent){
        if(database!=null) {
            ContentValues values = new ContentValues();
            // Writes ZSORTDATE together with the name, date text and ZSTRING, all by Z_PK.
            values.put("ZSORTDATE",parent.getZSORTDATE());
            values.put("ZDISPLAYORDER",parent.getZDISPLAYORDER());
            values.put("ZNAME",parent.getZNAME());
            values.put("ZDATE",parent.getZDATE());
            values.put("ZSTRING",parent.getZSTRING());

            String rel_parent = "Z_PK=?";
            String[] whereArgs=new String[]{String.valueOf(parent.getZ_PK())};

            database.update("ZTB_PARENT",values, rel_parent, whereArgs);

        }
    }

    public void insertParentDate(ZTBPARENT parent){
        if(database!=null) {
            ContentValues values = new ContentValues();
            // Same columns as updateParentDate plus the kind, Z_OPT 1 and the module link.
            values.put("Z_ENT",parent.getZ_ENT());
            values.put("Z_OPT",1);
            values.put("ZREL_ALLMODULE",parent.getZREL_ALLMODULE());
            values.put("ZSORTDATE",parent.getZSORTDATE());
            values.put("ZDISPLAYORDER",parent.getZDISPLAYORDER());
            values.put("ZNAME",parent.getZNAME());
            values.put("ZDATE",parent.getZDATE());
            values.put("ZSTRING",parent.getZSTRING());

            long insertPK = database.insert("ZTB_PARENT",null,values);

            //--Add primary key count number
            Z_PRIMARYKEY primaryKey = queryPrimaryKey(parent.getZ_ENT());
            // Counter for the row's entity, written only when it is 1, 2 or 11.
            primaryKey.Z_MAX = insertPK;
            updatePrimaryKey(primaryKey);

            //update module content
            values = new ContentValues();
            values.put("ZCONTENT",1);

            // Sets the owning module's ZCONTENT to 1.
            database.update("ZTB_ALLMODULE",values, "Z_PK=?",new String[]{String.valueOf(parent.getZREL_ALLMODULE())});

        }
    }

    public void updateParentReference(ZTBPARENT parent){
        if(database!=null){
            ContentValues values = new ContentValues();
            // Reference rows write ZSTRING together with company, person, email and phone, all by
            // Z_PK.
            values.put("ZDISPLAYORDER",parent.getZDISPLAYORDER());
            values.put("ZSTRING",parent.getZSTRING());
            values.put("ZCOMPANYNAME",parent.getZCOMPANYNAME());
            values.put("ZEMAIL1",parent.getZEMAIL1());
            values.put("ZPERSONNAME",parent.getZPERSONNAME());
            values.put("ZPHONE",parent.getZPHONE());

            String rel_parent = "Z_PK=?";
            String[] whereArgs=new String[]{String.valueOf(parent.getZ_PK())};

            database.update("ZTB_PARENT",values, rel_parent, whereArgs);
        }
    }

    public void insertParentReference(ZTBPARENT parent){
        if(database!=null){
            ContentValues values = new ContentValues();

            // Z_ENT comes from the object, but the counter step below looks up entity 4 regardless
            // of that value.
            values.put("Z_ENT",parent.getZ_ENT());
            values.put("Z_OPT",1);
            values.put("ZREL_ALLMODULE",parent.getZREL_ALLMODULE());
            values.put("ZDISPLAYORDER",parent.getZDISPLAYORDER());
            values.put("ZSTRING",parent.getZSTRING());
            values.put("ZCOMPANYNAME",parent.getZCOMPANYNAME());
            values.put("ZEMAIL1",parent.getZEMAIL1());
            values.put("ZPERSONNAME",parent.getZPERSONNAME());
            values.put("ZPHONE",parent.getZPHONE());

            long insertPK = database.insert("ZTB_PARENT",null,values);

            //--Add primary key count number
            Z_PRIMARYKEY primaryKey = queryPrimaryKey(4);
            // updatePrimaryKey writes only for entities 1, 2 and 11, so with entity 4 Z_PRIMARYKEY
            // is left unchanged here.
            primaryKey.Z_MAX = insertPK;
            updatePrimaryKey(primaryKey);

            //update module content
            values = new ContentValues();
            values.put("ZCONTENT",1);

            // Sets the owning module's ZCONTENT to 1.
            database.update("ZTB_ALLMODULE",values, "Z_PK=?",new String[]{String.valueOf(parent.getZREL_ALLMODULE())});

        }
    }

    public void updateParentAddress(ZTBPARENT parent){
        if(database!=null){
            ContentValues values = new ContentValues();
            // ZENABLE and the generic ZATTRIBUTE and ZATTRIBUTE1 columns belong to the group this
            // address pair writes, along with the address columns ending in 1.
            values.put("ZENABLE",parent.getZENABLE());
            values.put("ZSTRING",parent.getZSTRING());
            values.put("ZATTRIBUTE",parent.getZATTRIBUTE());
            values.put("ZATTRIBUTE1",parent.getZATTRIBUTE1());
            values.put("ZCITY1",parent.getZCITY1());
            values.put("ZCOUNTRY1",parent.getZCOUNTRY1());
            values.put("ZFIRSTNAME1",parent.getZFIRSTNAME1());
            values.put("ZLASTENAME",parent.getZLASTENAME());
            values.put("ZSTATE1",parent.getZSTATE1());
            values.put("ZSTREETADDRESS",parent.getZSTREETADDRESS());
            values.put("ZZIP1",parent.getZZIP1());

            String rel_parent = "Z_PK=?";
            String[] whereArgs=new String[]{String.valueOf(parent.getZ_PK())};

            database.update("ZTB_PARENT",values, rel_parent, whereArgs);
        }
    }

    public void insertParentAddress(ZTBPARENT parent){
        if(database!=null){
            ContentValues values = new ContentValues();

            values.put("Z_ENT",parent.getZ_ENT());
            values.put("Z_OPT",1);
            // Display order is fixed at 0 here, while Z_ENT comes from the object; the counter
            // step below uses entity 4.
            values.put("ZDISPLAYORDER",0);
            values.put("ZREL_ALLMODULE",parent.getZREL_ALLMODULE());
            values.put("ZENABLE",parent.getZENABLE());
            values.put("ZSTRING",parent.getZSTRING());
            values.put("ZATTRIBUTE",parent.getZATTRIBUTE());
            values.put("ZATTRIBUTE1",parent.getZATTRIBUTE1());
            values.put("ZCITY1",parent.getZCITY1());
            values.put("ZCOUNTRY1",parent.getZCOUNTRY1());
            values.put("ZFIRSTNAME1",parent.getZFIRSTNAME1());
            values.put("ZLASTENAME",parent.getZLASTENAME());
            values.put("ZSTATE1",parent.getZSTATE1());
            values.put("ZSTREETADDRESS",parent.getZSTREETADDRESS());
            values.put("ZZIP1",parent.getZZIP1());

            long insertPK = database.insert("ZTB_PARENT",null,values);

            //--Add primary key count number
            Z_PRIMARYKEY primaryKey = queryPrimaryKey(4);
            // With entity 4 updatePrimaryKey writes nothing, so Z_PRIMARYKEY is left as it was.
            primaryKey.Z_MAX = insertPK;
            updatePrimaryKey(primaryKey);

            //update module content
            values = new ContentValues();
            values.put("ZCONTENT",1);

            // Sets the owning module's ZCONTENT to 1.
            database.update("ZTB_ALLMODULE",values, "Z_PK=?",new String[]{String.valueOf(parent.getZREL_ALLMODULE())});
        }

    }

    public void updateResume(ZTBRESUME resume){
        if(database!=null){
            ContentValues values = new ContentValues();

            // Writes order, PDF style, times and names by Z_PK; Z_ENT, Z_OPT, ZMODOULECOUNT and
            // the attribute columns keep their stored values.
            values.put("ZDISPLAYORDER",resume.getZDISPLAYORDER());
            values.put("ZPDFSTYLE",resume.getZPDFSTYLE());
            values.put("ZCREATTIME",resume.getZCREATTIME());
            values.put("ZMODIFIEDTIME",resume.getZMODIFIEDTIME());
            values.put("ZPDFNAME",resume.getZPDFNAME());
            values.put("ZPHOTONAME",resume.getZPHOTONAME());
            values.put("ZRESUMENAME",resume.getZRESUMENAME());

            String rel_resume = "Z_PK=?";
            String[] whereArgs=new String[]{String.valueOf(resume.getZ_PK())};

            database.update("ZTB_RESUME", values, rel_resume, whereArgs);
        }
    }

    public Long insertResume(ZTBRESUME resume){
        // Stays 0 when there is no handle; otherwise it becomes the value insert returns, the new
        // rowid or -1 on failure.
        Long insertId=0L;
        if(database!=null){
            ContentValues values = new ContentValues();

            // Z_ENT is fixed at 11, and ZMODOULECOUNT and ZPDFSTYLE start at 0 whatever the passed
            // object holds.
            values.put("Z_ENT",11);
            values.put("Z_OPT",1);
            values.put("ZDISPLAYORDER",resume.getZDISPLAYORDER());
            values.put("ZMODOULECOUNT",0);
            values.put("ZPDFSTYLE",0);
            values.put("ZCREATTIME",resume.getZCREATTIME());
            values.put("ZMODIFIEDTIME",resume.getZMODIFIEDTIME());
            values.put("ZPDFNAME",resume.getZPDFNAME());
            values.put("ZPHOTONAME",resume.getZPHOTONAME());
            values.put("ZRESUMENAME",resume.getZRESUMENAME());

            insertId = database.insert("ZTB_RESUME",null,values);

            //--Add primary key count number
            Z_PRIMARYKEY primaryKey = queryPrimaryKey(11);
            // Entity 11 is one of those updatePrimaryKey writes, so an insert returning 15 sets
            // Z_MAX for entity 11 to 15.
            primaryKey.Z_MAX = insertId;
            updatePrimaryKey(primaryKey);
        }

       return insertId;
    }

    public void updateModuleVisibility(ZTBALLMODULE module){
        if(database!=null){
            ContentValues values = new ContentValues();
            // Writes only display order and the hidden flag, so moving and hiding a module go
            // through this one call.
            values.put("ZDISPLAYORDER",module.getZDISPLAYORDER());
            values.put("ZHIDDEN", module.getZHIDDEN());

            database.update("ZTB_ALLMODULE",values, "Z_PK=?",new String[]{String.valueOf(module.getZ_PK())});
        }
    }

    public void insertModule(ZTBALLMODULE module){
        if(database!=null){

            ContentValues values = new ContentValues();
            // A Z_OPT of 0 is treated as unset and stored as 1.
            if(module.getZ_OPT()==0){
                values.put("Z_OPT",1);
            }
            else{
                values.put("Z_OPT",module.getZ_OPT());
            }
            int entId = 0;
            // A Z_ENT of 0 is stored as 1, and entId keeps the stored value so the counter step
            // matches the row: Z_ENT 0 gives entity 1 for both, Z_ENT 2 gives entity 2.
            if(module.getZ_ENT()==0){
                values.put("Z_ENT",1);
                entId = 1;
            }
            else{
                values.put("Z_ENT",module.getZ_ENT());
                entId = module.getZ_ENT();
            }
            // ZCONTENT is stored as the object holds it; it stays 0 until an entry insert sets it
            // to 1.
            if(module.getZCONTENT()==0){
                values.put("ZCONTENT",0);
            }
            else{
                values.put("ZCONTENT",module.getZCONTENT());
            }
              values.put("ZDISPLAYORDER",module.getZDISPLAYORDER());
              values.put("ZDIY",module.getZDIY());
              values.put("ZHIDDEN", module.getZHIDDEN());
              values.put("ZNO", module.getZNO());
              values.put("ZREL_RESUME",module.getZREL_RESUME());
              values.put("ZCONTROLLERNAME",module.getZCONTROLLERNAME());
              values.put("ZIMAGE",module.getZIMAGE());
              values.put("ZNAME",module.getZNAME());

              long insertPK = database.insert("ZTB_ALLMODULE",null,values);

              //--Add primary key count number
              Z_PRIMARYKEY primaryKey = queryPrimaryKey(entId);
              // Z_MAX becomes the new rowid only when entId is 1, 2 or 11.
              primaryKey.Z_MAX = insertPK;
              updatePrimaryKey(primaryKey);

        }
    }

    public void insertDefaultModules(int RESUME_PK){
        if(database!=null){

            // The three arrays are read by position: entry i above 0 uses index i-1 of the
            // controller and image arrays, so those two need at least one entry fewer than
            // controllerName.
            String[] controllerName = context.getResources().getStringArray(R.array.controllerName);
            String[] controllerID = context.getResources().getStringArray(R.array.itemController);
            String[] imgName = context.getResources().getStringArray(R.array.controllerImg);

            // No transaction is begun here, so each default module is written on its own unless
            // the caller wraps the call in beginTransaction and endTransaction.
            for(int i=0;i<controllerName.length;i++){

                // The first entry gets no controller or image, just controllerName[0], with
                // display order and ZNO both 0.
                if(i==0){
                    ContentValues values = new ContentValues();

                    values.put("Z_ENT",1);
                    values.put("Z_OPT",1);
                    values.put("ZCONTENT",0);
                    values.put("ZDISPLAYORDER",i);
                    values.put("ZDIY",0);
                    values.put("ZHIDDEN",0);
                    values.put("ZNO",i);
                    values.put("ZREL_RESUME",RESUME_PK);
                    values.put("ZCONTROLLERNAME","");
                    values.put("ZIMAGE","");
                    values.put("ZNAME",controllerName[0]);

                    long insertPK = database.insert("ZTB_ALLMODULE",null,values);

                    //--Add primary key count number
                    Z_PRIMARYKEY primaryKey = queryPrimaryKey(1);
                    primaryKey.Z_MAX = insertPK;
                    // Each insert advances Z_MAX for entity 1, so after the loop it equals the
                    // rowid of the last module inserted.
                    updatePrimaryKey(primaryKey);
                }
                else{
                    ContentValues values = new ContentValues();

                    values.put("Z_ENT",1);
                    values.put("Z_OPT",1);
                    values.put("ZCONTENT",0);
                    // When controllerName is exactly one longer than controllerID, the last entry
                    // gets order 1000 and sorts after the rest. With 6 names and 5 IDs: i=0 has
                    // order 0, i=1 to 4 have orders 1 to 4, and i=5 has order 1000 with controller
                    // and image at index 4.
                    if(i==controllerID.length){
                        values.put("ZDISPLAYORDER",1000);
                    }
                    else{
                        values.put("ZDISPLAYORDER",i);
                    }

                    values.put("ZDIY",0);
                    values.put("ZHIDDEN",0);
                    // ZNO keeps the plain index even where the display order is 1000, so ZNO runs
                    // 0, 1, 2 and so on without a gap.
                    values.put("ZNO",i);
                    values.put("ZREL_RESUME",RESUME_PK);
                    values.put("ZCONTROLLERNAME",controllerID[i-1]);
                    values.put("ZIMAGE",imgName[i-1]);
                    values.put("ZNAME",controllerName[i]);

                    long insertPK = database.insert("ZTB_ALLMODULE",null,values);

                    //--Add primary key count number
                    Z_PRIMARYKEY primaryKey = queryPrimaryKey(1);
                    primaryKey.Z_MAX = insertPK;
                    updatePrimaryKey(primaryKey);
                }


            }

        }
    }

    public void insertParent(ZTBPARENT parent){
        if(database!=null){
            ContentValues values = new ContentValues();

            // Copies every column the entity carries, with Z_ENT stored as given and only Z_OPT 0
            // replaced by 1; the owning module's ZCONTENT is not touched here.
            values.put("Z_ENT",parent.getZ_ENT());
            if(parent.getZ_OPT()==0){
                values.put("Z_OPT",1);
            }
            else{
                values.put("Z_OPT",parent.getZ_OPT());
            }
            values.put("ZDISPLAYORDER",parent.getZDISPLAYORDER());
            values.put("ZREL_ALLMODULE",parent.getZREL_ALLMODULE());
            values.put("ZENABLE",parent.getZENABLE());
            values.put("ZSORTDATE",parent.getZSORTDATE());
            values.put("ZSORTDATE1",parent.getZSORTDATE1());
            values.put("ZSORTDATE2",parent.getZSORTDATE2());
            values.put("ZATTRIBUTE",parent.getZATTRIBUTE());
            values.put("ZATTRIBUTE1",parent.getZATTRIBUTE1());
            values.put("ZATTRIBUTE2",parent.getZATTRIBUTE2());
            values.put("ZATTRIBUTE3",parent.getZATTRIBUTE3());
            values.put("ZATTRIBUTE4",parent.getZATTRIBUTE4());
            values.put("ZATTRIBUTE5",parent.getZATTRIBUTE5());
            values.put("ZATTRIBUTE6",parent.getZATTRIBUTE6());

            values.put("ZATTRIBUTE7",parent.getZATTRIBUTE7());
            values.put("ZATTRIBUTE8",parent.getZATTRIBUTE8());
            values.put("ZATTRIBUTE9",parent.getZATTRIBUTE9());
            values.put("ZSTRING",parent.getZSTRING());
            values.put("ZDATE",parent.getZDATE());
            values.put("ZNAME",parent.getZNAME());
            values.put("ZADDRESS",parent.getZADDRESS());
            values.put("ZAPT",parent.getZAPT());
            values.put("ZBIRTHDATE",parent.getZBIRTHDATE());
            values.put("ZCITY",parent.getZCITY());
            values.put("ZCOUNTRY",parent.getZCOUNTRY());
            values.put("ZEMAIL",parent.getZEMAIL());
            values.put("ZFAX",parent.getZFAX());
            values.put("ZFIRSTNAME",parent.getZFIRSTNAME());
            values.put("ZLASTNAME",parent.getZLASTNAME());
            values.put("ZPHOTO",parent.getZPHOTO());
            values.put("ZPHOTONO",parent.getZPHOTONO());
            values.put("ZSTATE",parent.getZSTATE());
            values.put("ZZIP",parent.getZZIP());

            values.put("ZCITY1",parent.getZCITY1());
            values.put("ZCOUNTRY1",parent.getZCOUNTRY1());
            values.put("ZFIRSTNAME1",parent.getZFIRSTNAME1());
            values.put("ZLASTENAME",parent.getZLASTENAME());
            values.put("ZSTATE1",parent.getZSTATE1());
            values.put("ZSTREETADDRESS",parent.getZSTREETADDRESS());
            values.put("ZZIP1",parent.getZZIP1());

            values.put("ZDEGREE",parent.getZDEGREE());
            values.put("ZENDDATE",parent.getZENDDATE());
            values.put("ZMAJOR",parent.getZMAJOR());
            values.put("ZSCHOOL",parent.getZSCHOOL());
            values.put("ZSTARTDATE",parent.getZSTARTDATE());

            values.put("ZCOMPANY",parent.getZCOMPANY());
            values.put("ZCURENTJOB",parent.getZCURENTJOB());
            values.put("ZEND",parent.getZEND());
            values.put("ZLOCATION",parent.getZLOCATION());
            values.put("ZPOSITION",parent.getZPOSITION());
            values.put("ZSTART",parent.getZSTART());
            values.put("ZWORKTIME",parent.getZWORKTIME());

            values.put("ZLANGUAGENAME",parent.getZLANGUAGENAME());
            values.put("ZPROFICIENCY",parent.getZPROFICIENCY());

            values.put("ZCOMPANYNAME",parent.getZCOMPANYNAME());
            values.put("ZEMAIL1",parent.getZEMAIL1());
            values.put("ZPERSONNAME",parent.getZPERSONNAME());
            values.put("ZPHONE",parent.getZPHONE());

            long insertPK = database.insert("ZTB_PARENT",null,values);

            //--Add primary key count number
            Z_PRIMARYKEY primaryKey = queryPrimaryKey(parent.getZ_ENT());
            // Z_MAX is updated only when the stored Z_ENT is 1, 2 or 11.
            primaryKey.Z_MAX = insertPK;
            updatePrimaryKey(primaryKey);
        }
    }

    public void updateParentOrder(ZTBPARENT parent){
        if(database!=null){
            ContentValues values = new ContentValues();
            // Only ZDISPLAYORDER changes, matched by Z_PK; every other column keeps its stored
            // value.
            values.put("ZDISPLAYORDER",parent.getZDISPLAYORDER());
            database.update("ZTB_PARENT",values, "Z_PK=?",new String[]{String.valueOf(parent.getZ_PK())});
        }
    }

    public void deleteResume(ZTBRESUME resume){
        if(database!=null){

            String rel_data="ZREL_ALLMODULE=?";
            String rel_module="ZREL_RESUME=?";
            String rel_resume="Z_PK=?";

            // The modules have to be read before they are deleted, since their keys are what find
            // the entry rows; this call also refills the shared modules list.
            List<ZTBALLMODULE> modules = queryModules(resume.getZ_PK());

            for(int i=0;i<modules.size();i++){
                // One delete per module removes every ZTB_PARENT row of any kind linked to that
                // module.
                database.delete("ZTB_PARENT",rel_data, new String[]{String.valueOf(modules.get(i).getZ_PK())});
            }

            // Deletion runs children first: entries, then modules, then the resume row itself;
            // nothing here wraps the three steps in a transaction.
            database.delete("ZTB_ALLMODULE",rel_module, new String[]{String.valueOf(resume.getZ_PK())});
            database.delete("ZTB_RESUME",rel_resume, new String[]{String.valueOf(resume.getZ_PK())});
        }
    }

    public void deleteModule(ZTBALLMODULE module){
        if(database!=null){

            String rel_data="ZREL_ALLMODULE=?";
            String rel_module="Z_PK=?";

            // The entries go first, matched by the module's Z_PK in ZREL_ALLMODULE, then the
            // module row itself.
            database.delete("ZTB_PARENT",rel_data, new String[]{String.valueOf(module.getZ_PK())});
            database.delete("ZTB_ALLMODULE",rel_module, new String[]{String.valueOf(module.getZ_PK())});
        }
    }

    public void deleteParent(int PK){
        if(database!=null){

            String rel_parent="Z_PK=?";
            String[] whereArgs={String.valueOf(PK)};

            // Removes only that row; the owning module's ZCONTENT keeps its value even when this
            // was its last entry.
            database.delete("ZTB_PARENT",rel_parent, whereArgs);

        }
    }

    /**
     * @return all rows of the Z_PRIMARYKEY table
     */
    private ArrayList<Z_PRIMARYKEY> queryPrimaryKeys(){

        // A new list is built on each call, unlike the shared query lists, and it stays empty when
        // there is no handle.
        ArrayList<Z_PRIMARYKEY> primarykeys = new ArrayList<>();
        Integer Z_ENT;
        String Z_NAME;
        Integer Z_SUPER;
        Long Z_MAX;
        Z_PRIMARYKEY primaryKey;
        if(database!=null){
            // Reads every row of Z_PRIMARYKEY with no filter and no ordering.
            Cursor c=database.query("Z_PRIMARYKEY",null,null,null,null,null,null);

            if(c.moveToFirst()){
                do{
                    primaryKey = new Z_PRIMARYKEY();
                    Z_ENT = c.getInt(c.getColumnIndex("Z_ENT"));
                    Z_NAME = c.getString(c.getColumnIndex("Z_NAME"));
                    Z_SUPER = c.getInt(c.getColumnIndex("Z_SUPER"));
                    Z_MAX = c.getLong(c.getColumnIndex("Z_MAX"));

                    primaryKey.Z_ENT = Z_ENT;
                    primaryKey.Z_NAME = Z_NAME;
                    primaryKey.Z_SUPER = Z_SUPER;
                    primaryKey.Z_MAX = Z_MAX;
                    primarykeys.add(primaryKey);

                }while(c.moveToNext());

            }
            c.close();
        }
        return primarykeys;
    }

    private Z_PRIMARYKEY queryPrimaryKey(Integer Z_ENT){

        // A new object is returned on every call; when no row has the given Z_ENT, its fields keep
        // whatever the Z_PRIMARYKEY class gives them by default.
        Z_PRIMARYKEY primaryKey = new Z_PRIMARYKEY();

        if(database!=null){
            // The entity is bound as text, and only the first matching row is read.
            Cursor c=database.query("Z_PRIMARYKEY",null,"Z_ENT=?",new String[]{Z_ENT.toString()},null,null,null);

            if(c.moveToFirst()){
                Integer z_ENT = c.getInt(c.getColumnIndex("Z_ENT"));
                String Z_NAME = c.getString(c.getColumnIndex("Z_NAME"));
                Integer Z_SUPER = c.getInt(c.getColumnIndex("Z_SUPER"));
                Long Z_MAX = c.getLong(c.getColumnIndex("Z_MAX"));

                primaryKey.Z_ENT = z_ENT;
                primaryKey.Z_NAME = Z_NAME;
                primaryKey.Z_SUPER = Z_SUPER;
                primaryKey.Z_MAX = Z_MAX;
            }
            c.close();

        }

        return primaryKey;

    }

    private void updatePrimaryKey(Z_PRIMARYKEY primarykey){

        // No null check on database here; every call in this class sits inside a database != null
        // branch.
        ContentValues values = new ContentValues();

        //Z_MAX is only tracked for entities 1, 2 and 11
        if(primarykey.Z_ENT.intValue()==1 || primarykey.Z_ENT.intValue()==2 || primarykey.Z_ENT.intValue()==11){
            values.put("Z_MAX",primarykey.Z_MAX);
            // The row is matched by Z_NAME, the name read back by queryPrimaryKey, not by Z_ENT.
            database.update("Z_PRIMARYKEY",values, "Z_NAME=?",new String[]{primarykey.Z_NAME});
        }

    }

    public void resetPrimaryKeys(){
        // With no handle queryPrimaryKeys returns an empty list, so the loop below never runs.
        ArrayList<Z_PRIMARYKEY> primarykeys = queryPrimaryKeys();

        for(int i=0;i<primarykeys.size();i++){
            // The rows skipped are exactly the three entities updatePrimaryKey writes: with rows
            // for entities 1, 4 and 11, only entity 4 has its Z_MAX set to 0.
            if(primarykeys.get(i).Z_ENT.intValue()!=1 && primarykeys.get(i).Z_ENT.intValue()!=2 && primarykeys.get(i).Z_ENT.intValue()!=11){
                ContentValues values = new ContentValues();
                values.put("Z_MAX",0);
                database.update("Z_PRIMARYKEY",values, "Z_NAME=?",new String[]{primarykeys.get(i).Z_NAME});
            }
        }

    }

}
