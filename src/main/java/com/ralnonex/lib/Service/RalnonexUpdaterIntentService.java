package com.ralnonex.lib.Service;

import android.app.IntentService;
import android.content.Intent;

import com.ralnonex.lib.Server.AppServer;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFileCache;

import java.util.Collections;
import java.util.Vector;

/**
 * Runs on the IntentService worker thread. It uploads end-call and in-call cache files in pairs
 * that share the number after "_" in their names.
 */
public class RalnonexUpdaterIntentService extends IntentService {

    private static final String TAG = RalnonexUpdaterIntentService.class.getSimpleName();

    public static final String PARAM_OUT_MSG = "omsg";

    public static final String FILE_TAG_AWS_ENDCALL = "AWSEndcall";

    public RalnonexUpdaterIntentService() {
        super("RalnonexUpdaterIntentService");
    }

    @Override

    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent()");

        //read all endcall files
        String[] files = this.fileList();

        Vector<String> endCallFileNames = new Vector<String>();
        Vector<String> inCallFileNames = new Vector<String>();

        for (String fileName : files) {
            if (fileName.startsWith("cachedFileEndCall")) {
                endCallFileNames.add(fileName);
            } else if (fileName.startsWith("cachedFileInCall")){
                inCallFileNames.add(fileName);
            }
        }

        //sort
        Collections.sort(endCallFileNames);
        // Both lists are sorted as strings. The walk below advances whichever side has the smaller
        // parsed index.
        Collections.sort(inCallFileNames);

        //publish to app-server
        //update endcall and incall cached data, if there is the same index
        //delete the updated files
        int sizeEnd = endCallFileNames.size();
        int sizeIn = inCallFileNames.size();

        // If either list is empty, nothing is uploaded and all files stay on disk.
        if (sizeEnd != 0 && sizeIn != 0) {
            int iEnd = 0;
            int iIn = 0;

            while (iEnd < sizeEnd && iIn < sizeIn) {

                // A name with no "_", or a non-numeric part after it, throws out of
                // onHandleIntent.
                Integer indexEndCall = Integer.parseInt(endCallFileNames.get(iEnd).split("_")[1]);
                Integer indexInCall = Integer.parseInt(inCallFileNames.get(iIn).split("_")[1]);

                //update app server
                if (indexEndCall < indexInCall) {
                    iEnd++;
                } else if (indexInCall < indexEndCall) {
                    iIn++;
                } else {
                    updateAppServer(endCallFileNames.get(iEnd), inCallFileNames.get(iIn));
                    iEnd++;
                    iIn++;
                }
            }
        }
    }

    private void updateAppServer(String endCallFileName,
                                 String inCallFileName) {

        try {
            String contentEndCall = RalnonexFileCache.readFile(this, endCallFileName);
            String contentInCall = RalnonexFileCache.readFile(this, inCallFileName);

            if (contentEndCall != null && contentInCall != null) {

                // The in-call upload is attempted only if the end-call upload succeeded. Files are
                // deleted only when both succeed, so a failed pair is retried on a later run.
                if (AppServer.updateEndCall(contentEndCall) && AppServer.updateInCall(contentInCall)) {
                    Log.d(TAG, "update server succeed");

                    //if success, delete the content
                    int fileIndex = Integer.parseInt(endCallFileName.split("_")[1]);
                    boolean isDeletingSucceeded = RalnonexFileCache.deleteFilesAtIndex(fileIndex, this);

                    if (!isDeletingSucceeded) {
                        Log.e(TAG, "deleting cached file failed");
                    }

                } else {
                    Log.d(TAG, "update server fail! :(");
                }
            } else {
                Log.e(TAG, "null data to upload to server");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }
}
