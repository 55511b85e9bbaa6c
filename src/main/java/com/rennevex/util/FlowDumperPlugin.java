/*
 * Adds a "flow" command to the Stetho dumpapp tool for inspecting and driving the current flow
 * screen. dump takes the first argument as the subcommand and hands the rest to print, event, dump
 * or load. Most subcommands look up the current activity through the application and act only when
 * it is a FlowActivity. dump writes the flow model together with the pipeline's in and out, and
 * load reads that same shape from stdin to start a new flow activity.
 */
package com.rennevex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;
import com.rennevex.activities.FlowActivity;
import com.rennevex.model.FlowModel;
import com.rennevex.model.ResourcesModel;
import com.rennevex.sdk.RennevexBaseApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowDumperPlugin implements DumperPlugin {

    public static final String NAME = "flow";

    private final Context appContext;

    public FlowDumperPlugin(Context appContext) {
        // Keeps the application context, which getApp() later casts to RennevexBaseApplication.
        this.appContext = appContext.getApplicationContext();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void dump(DumperContext dumpContext) throws DumpException {
        PrintStream writer = dumpContext.getStdout();
        List<String> args = dumpContext.getArgsAsList();

        // The subcommand is removed so handlers see only their own arguments; an empty or unknown
        // one prints the usage text.
        String command = args.isEmpty() ? "" : args.remove(0);
        switch (command) {
            case "print":
                doPrint(writer, args);
                break;

            case "event":
                doEvent(writer, args);
                break;

            case "dump":
                doDump(writer);
                break;

            case "load":
                doLoad(writer, dumpContext.getStdin());
                break;

            default:
                doUsage(writer);
                break;
        }
    }

    /**
     * Output is {"flow": model}, where the model's raw JSON gains "in" and "out" from the
     * pipeline, indented by two spaces; this is the shape doLoad parses.
     */
    private void doDump(PrintStream writer) {
        FlowActivity activity = getFlowActivity();
        if (activity == null) {
            writer.println("No flow activity found!");
            return;
        }

        FlowModel model = activity.getFlowModel();
        Pipeline pipe = activity.getPipeline();
        try {
            JSONObject out = new JSONObject();
            JSONObject flow = new JSONObject(model.getRawJson());

            flow.put("in", pipe.getIn());
            flow.put("out", pipe.getOut());
            out.put("flow", flow);

            String outStr = out.toString(2);
            writer.println(outStr);
        }
        catch (JSONException exception) {
            writer.println("ERROR: Failed to dump! " + exception.getMessage());
        }
    }

    private void doLoad(PrintStream writer, InputStream stdin) {
        FlowActivity activity = getFlowActivity();
        if (activity == null) {
            writer.println("Flow activity is required!");
            return;
        }

        // Lines are joined without separators; newlines between JSON tokens are only whitespace,
        // so parsing is unaffected.
        StringBuilder input = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stdin));
        try {
            String buffer;
            while ((buffer = reader.readLine()) != null) {
                input.append(buffer);
            }
        } catch (IOException exception) {
            writer.println("Failed to load dump from stdin: " + exception.getMessage());
            return;
        }

        try {
            JSONObject dump = new JSONObject(input.toString());
            JSONObject rawFlowModelJson = dump.getJSONObject("flow");
            // The model is built from the whole flow object, in and out included.
            FlowModel flowModel = new FlowModel(rawFlowModelJson);
            // This org.json constructor copies only the named keys, so the pipeline data holds
            // just "in" and "out" from the dump.
            JSONObject pipelineJson = new JSONObject(rawFlowModelJson, new String[]{
                    "in", "out"
            });
            String pipelineData = pipelineJson.toString();

            // Starts a new flow activity from the current one, passing the rebuilt model and the
            // pipeline data as a JSON string.
            Utils.startFlowActivity(activity, flowModel, C.REQ_CODE_NEW_FLOW, pipelineData);
        }
        catch (JSONException exception) {
            writer.println("Failed to parse dump as JSON: " + exception.getMessage());
            return;
        }
    }

    private void doEvent(PrintStream writer, List<String> args) {
        String eventName = args.isEmpty() ? "" : args.remove(0);
        if (eventName.isEmpty()) {
            writer.println("Usage: dumpapp flow event <name> [[key] [value] ...]");
            return;
        }

        // All following arguments from 0..n-1 are data.
        Intent intent = new Intent("component_event");
        Bundle data = new Bundle();

        // Arguments are read as key, value pairs, and a trailing key without a value is dropped:
        // "event submit a 1 b" puts a=1 into the bundle and ignores b.
        for (Iterator<String> iterator = args.iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (! iterator.hasNext()) {
                break;
            }
            String value = iterator.next();
            data.putString(key, value);
            writer.println("Event data " + key + ": " + value);
        }

        intent.putExtra("event_name", eventName);
        intent.putExtra("event_data", data);
        writer.println("Broadcast component event: " + eventName);
        // LocalBroadcastManager delivers only to receivers registered in this process for
        // "component_event".
        LocalBroadcastManager.getInstance(appContext)
                .sendBroadcast(intent);
    }

    private void doPrint(PrintStream writer, List<String> args) {
        // model, in, out and internal need a FlowActivity and print nothing without one; resources
        // comes from the Globals singleton and works on any screen.
        String type = args.isEmpty() ? "" : args.get(0);

        FlowActivity activity = getFlowActivity();
        JSONObject dump = null;
        switch (type) {
            case "model":
                if (activity != null) {
                    dump = activity.getFlowModel().getJson();
                }
                break;

            case "in":
                if (activity != null) {
                    dump = activity.getPipeline().getIn();
                }
                break;

            case "out":
                if (activity != null) {
                    dump = activity.getPipeline().getOut();
                }
                break;

            case "internal":
                if (activity != null) {
                    dump = activity.getPipeline().getInternal();
                }
                break;

            case "resources":
                ResourcesModel resourcesModel = Globals.getInstance().getResourcesModel();
                if (resourcesModel != null) {
                    dump = resourcesModel.getJson();
                }
                break;

            default:
                writer.println("Usage: dumpapp flow print <what>");
                writer.println();
                writer.println("  model     - Dump current flow model");
                writer.println("  in        - Dump current pipeline's in");
                writer.println("  out       - Dump current pipeline's out");
                writer.println("  internal  - Dump current pipeline's internal");
                writer.println("  resources - Dump resources model");
                break;
        }

        if (dump != null) {
            String json = formatJson(dump);
            writer.println(json);
        }
    }

    /**
     * Returns null when there is no current activity or it is of another type; callers either
     * report that or print nothing.
     */
    private FlowActivity getFlowActivity() {
        Activity uiActivity = getApp().getCurrentActivity();
        if (uiActivity instanceof FlowActivity) {
            return (FlowActivity) uiActivity;
        }

        return null;
    }

    /**
     * On failure the exception message is returned and printed in place of the JSON.
     */
    private static String formatJson(JSONObject json) {
        try {
            return json.toString(2);
        }
        catch (JSONException e) {
            return e.getMessage();
        }
    }


    /**
     * The cast holds only when the application context is a RennevexBaseApplication.
     */
    private RennevexBaseApplication getApp() {
        return (RennevexBaseApplication) appContext;
    }

    private void doUsage(PrintStream writer) {
        writer.println("Usage: dumpapp flow <command> [command-options]");
        writer.println();
        writer.println("Usage: dumpapp flow print [command-options]");
        writer.println("Usage: dumpapp flow event [command-options]");
        writer.println("Usage: dumpapp flow dump");
        writer.println("Usage: dumpapp flow load");
    }

}
