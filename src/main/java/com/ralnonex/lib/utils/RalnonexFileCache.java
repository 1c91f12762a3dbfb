/*
 * Keeps a bounded ring of cached call file pairs in app-private storage, each pair an end-call
 * file and an in-call file named by prefix, separator and slot index. Bookkeeping lives in default
 * SharedPreferences: the pair count, the newest slot index, the total byte size and a per-slot
 * size keyed by the size key plus the index. addFilePair updates that bookkeeping, evicting
 * through deleteFilesAtIndex when full, then writes both files, and readFile restores their text.
 * The static prefs field is loaded by addFilePair and deleteFilesAtIndex and must be set before
 * sizeAtIndex runs.
 */
package com.ralnonex.lib.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

@SuppressLint("ParserError")
public class RalnonexFileCache {

    private static final String TAG = RalnonexFileCache.class.getSimpleName();
    public static final String CACHED_FILE_PREFIX_END_CALL = "cachedFileEndCall";
    public static final String CACHED_FILE_PREFIX_IN_CALL = "cachedFileInCall";
    public static final String SEPARATOR = "_";
    public static final int MAX_CACHED_CALL_NUM = 5;
    private static final int MAX_CACHED_CALL_SIZE = 10240 ;// 10 KB
    private static SharedPreferences prefs = null;
    private static final String KEY_FILE_NUM = "fileNumber";
    public static final String KEY_FILE_INDEX = "fileIndex";
    private static final String KEY_FILE_SIZE = "fileSize";
    /**
     * Static and mutable, so changing it alters eviction for every later addFilePair call in the
     * process.
     */
    public static boolean shouldLimitBySize = false; // if false then only limit by number

    public static void addFilePair(Context context,String endfileContents,String inCallFileContents) {
        // update cache info

        prefs = PreferenceManager .getDefaultSharedPreferences(context);
        int fileCount = prefs.getInt(KEY_FILE_NUM, 0);
        // -1 means no slot has been used yet, so the first pair lands in slot 0.
        int fileIndex =  prefs.getInt(KEY_FILE_INDEX, -1);
        int filesSize =  prefs.getInt(KEY_FILE_SIZE, 0);
        // Sizes use the platform default charset, the same encoding used when the files are
        // written below.
        int newPairSize = endfileContents.getBytes().length + inCallFileContents.getBytes().length;
        // A new slot is taken without eviction only while fewer than MAX_CACHED_CALL_NUM pairs are
        // stored and, in size mode, the total stays within the byte budget.
        boolean shoudlIncreaseFileNumber =  fileCount < MAX_CACHED_CALL_NUM;
        if (shouldLimitBySize) {
            shoudlIncreaseFileNumber = (shoudlIncreaseFileNumber
                    && (filesSize + newPairSize <= MAX_CACHED_CALL_SIZE)); // check if there is right size
        }
        if ( ! shoudlIncreaseFileNumber) {
            int newSize = filesSize + newPairSize;
            // Example: with 5 pairs stored and newest index 4, nextIndex is (4+1)%5 = 0, so slot
            // 0, the oldest, is replaced.
            int nextIndex = (fileIndex+1) % MAX_CACHED_CALL_NUM;
            int index = nextIndex; // first index to be deleted
            // first delete old files because we reached max limits
            boolean shouldDelete = false;
            shouldDelete = (fileCount >= MAX_CACHED_CALL_NUM);
            if (shouldLimitBySize) {
                shouldDelete =  shouldDelete || (newSize > MAX_CACHED_CALL_SIZE);
            }
            // Each pass removes one pair and lowers the local count; after the first pass only the
            // count limit decides whether to continue.
            while (shouldDelete) {

                // deleteFilesAtIndex also rewrites the stored count and size, but the commits
                // after this loop overwrite both.
                boolean isDeleteSuccess = deleteFilesAtIndex(index,context);
                if (!isDeleteSuccess) {
                    Log.e(TAG,"Unable to delete file index at " + index);
                }
                newSize-= sizeAtIndex(index);
                fileCount--;
                index++;
                shouldDelete = (fileCount >= MAX_CACHED_CALL_NUM);
            }
            // save new cache info
            prefs.edit().putInt(KEY_FILE_INDEX, nextIndex).commit(); // next index when caching
            prefs.edit().putInt(KEY_FILE_NUM, fileCount+1).commit();
            prefs.edit().putInt(KEY_FILE_SIZE, newSize).commit();
        }
        else {
            // Free-slot case: count and total grow by one pair and the newest index advances, e.g.
            // from -1 to 0 on the first call.
            prefs.edit().putInt(KEY_FILE_SIZE, filesSize + newPairSize).commit();
            prefs.edit().putInt(KEY_FILE_NUM, fileCount+1).commit();
            prefs.edit().putInt(KEY_FILE_INDEX, (fileIndex+1) % MAX_CACHED_CALL_NUM).commit(); // get next index

        }
        // now save files contents

            try {

                // Reads back the index just committed, so the files go into the slot chosen above.
                int newFileIndex = prefs.getInt(KEY_FILE_INDEX, 0);
                String endFileName = CACHED_FILE_PREFIX_END_CALL+SEPARATOR+newFileIndex;
                String inCallFileName = CACHED_FILE_PREFIX_IN_CALL+SEPARATOR+newFileIndex;
                // first delete them if are already existing
                deleteFile(context,endFileName);
                deleteFile(context,inCallFileName);
                // write them now
                FileOutputStream fOut = context.openFileOutput(endFileName,Context.MODE_PRIVATE);
                try {
                    fOut.write(endfileContents.getBytes());
                } finally {
                    fOut.close();
                }

                fOut = context.openFileOutput(inCallFileName,Context.MODE_PRIVATE);
                try {
                    fOut.write(inCallFileContents.getBytes());
                } finally {
                    fOut.close();
                }
                // save then the pairSize
                prefs.edit().putInt(KEY_FILE_SIZE+newFileIndex,newPairSize).commit();

            } catch (Exception e) {
                Log.e(TAG,e.getLocalizedMessage());
            }


    }

    /**
     * Returns 0 when no size was recorded for the slot; relies on prefs having been loaded by
     * another method.
     */
    private static int sizeAtIndex(int index) {

        int size = prefs.getInt(KEY_FILE_SIZE+index, 0);
        return size;
    }

    /**
     * Lowers the stored count and total size, and resets the newest index to -1 when the count
     * read was 1. Returns true only if both files were deleted; the in-call file is not attempted
     * if the end-call delete fails, because && short-circuits.
     */
    public static boolean deleteFilesAtIndex(int nextIndex, Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int fileCount = prefs.getInt(KEY_FILE_NUM, 0);
        int filesSize =  prefs.getInt(KEY_FILE_SIZE, 0);

        // update cache info
        prefs.edit().putInt(KEY_FILE_NUM, fileCount-1).commit();
        prefs.edit().putInt(KEY_FILE_SIZE, filesSize -sizeAtIndex(nextIndex)).commit();
        if (fileCount == 1) { // if reached last
            prefs.edit().putInt(KEY_FILE_INDEX, -1).commit();
        }

        String endDeleteFile = CACHED_FILE_PREFIX_END_CALL+SEPARATOR+nextIndex;
        String inCallDeleteFile = CACHED_FILE_PREFIX_IN_CALL+SEPARATOR+nextIndex;
        return  context.deleteFile(endDeleteFile) && context.deleteFile(inCallDeleteFile);
    }


    /**
     * Returns the file's text, or null if it cannot be opened or read. The part of the name before
     * the first separator picks the format: end-call lines are joined with no breaks, in-call
     * lines are separated by line breaks with the final one dropped, and other names keep a break
     * after every line.
     */
    public static String readFile(Context context,String filename) {
        String myData = null;
        FileInputStream fIn = null;
        StringBuffer fileContent = new StringBuffer();
        try {
            fIn = context.openFileInput(filename);
        } catch (FileNotFoundException e) {

            Log.e(TAG,"unable to open file "+filename);
            return myData;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(fIn));

        if (fIn!=null)
        {
            String temp= "";
            try {
                while ((temp=br.readLine())!=null)
                {
                    if (filename.split(SEPARATOR)[0].equals(CACHED_FILE_PREFIX_END_CALL)) {
                        fileContent.append(temp);
                    }
                    else {
                        fileContent.append(temp+"\n");
                    }
                }
                fIn.close();
            } catch (IOException e) {
                Log.e(TAG,"error reading file : "+filename);
                return myData;
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG,"error closing file : "+filename);
                }
            }
            String fileContentString = fileContent.toString();

            // drop the trailing line break added after the last line
            if (filename.split(SEPARATOR)[0].equals(CACHED_FILE_PREFIX_IN_CALL) && fileContent.length() > 0) {
                fileContentString = fileContent.toString().substring(0,fileContent.toString().length()-1);
            }

            myData = fileContentString;
        }
        return myData;
    }

    /**
     * Returns false if the file was absent or could not be removed.
     */
    public static boolean deleteFile(Context context,String filename) {
        return context.deleteFile(filename);
    }

}
