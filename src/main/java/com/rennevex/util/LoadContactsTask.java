/*
 * Imports the phone contacts on a background thread while a modal progress dialog blocks input,
 * then publishes them as a JSONArray to the pipeline under the given output binding.
 */
package com.rennevex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.rennevex.components.SelectBoxComponentElement;

import org.json.JSONArray;

public class LoadContactsTask extends AsyncTask<Void, Void, JSONArray> {

    private static final Logger log = Logger.getLogger(LoadContactsTask.class);
    
    private final Pipeline pipeline;
    private final Context context;
    private final ProgressDialog dialog;
    private final String bindingOut;

    public LoadContactsTask(Context context, Pipeline pipeline, String bindingOut) {
        this.context = context;
        this.pipeline = pipeline;
        this.bindingOut = bindingOut;

        // The dialog appears from the constructor, so the task has to be built on the main thread;
        // it cannot be cancelled until onPostExecute dismisses it.
        dialog = ProgressDialog.show(context, "", "Please wait...", true);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected JSONArray doInBackground(Void... params) {
        JSONArray toReturn;
        try {
            toReturn = new JSONArray(SelectBoxComponentElement.importPhoneContactsSorted(context));
            
        } catch (Exception e) {
            log.e("Exception during import phone contacts", e);
            // Falling back to an empty array means onPostExecute still publishes a value and
            // closes the dialog.
            toReturn = new JSONArray();
        }
        return toReturn;
    }

    @Override
    protected void onPostExecute(JSONArray phoneContacts) {
        // Dismissing in finally keeps a throwing addOut from leaving the screen blocked.
        try {
            pipeline.addOut(bindingOut, phoneContacts);
        } finally {
            dialog.dismiss();
        }
    }
}
