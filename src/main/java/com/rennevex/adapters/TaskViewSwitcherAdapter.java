/*
 * Supplies one view for each view model of a flow. Each ViewElement is built on its first request
 * and cached by position. When a cached element is requested at a position other than the last one
 * served, its initialized state is reset so that it sets itself up again. Until an element reports
 * that it is initialized, a loading layout is returned in its place. If the flow has no views, a
 * fallback flow parsed from a raw resource supplies the view.
 */
package com.rennevex.adapters;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.crashlytics.android.Crashlytics;
import com.rennevex.activities.BaseActivity;
import com.rennevex.components.ViewElement;
import com.rennevex.model.FlowModel;
import com.rennevex.model.ViewModel;
import com.rennevex.sdk.R;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public class TaskViewSwitcherAdapter extends BaseAdapter {

    private final static Logger log = Logger.getLogger(TaskViewSwitcherAdapter.class);

    private FlowModel flowModel;
    private Pipeline pipeline;
    private BaseActivity context;
    /**
     * Elements built so far, keyed by adapter position. Entries are added and never removed.
     */
    private SparseArray<ViewElement> viewElements = new SparseArray<>();
    /**
     * Position passed to the most recent getView. A cached element requested at any other position
     * is treated as re-entered.
     */
    private int lastVisiblePosition = 0;

    public TaskViewSwitcherAdapter(BaseActivity context, FlowModel flowModel, Pipeline pipeline) {
        log.d("init");
        this.context = context;
        this.flowModel = flowModel;
        this.pipeline = pipeline;
    }

    @Override
    public int getCount() {
        List<ViewModel> viewsModel = flowModel.getViewsModel();
        // A missing model list counts as zero views.
        return viewsModel == null ? 0 : viewsModel.size();
    }

    /**
     * Returns the index of the first model with this name. It returns -1 for an empty name, a null
     * flow, a null model list or no match.
     */
    public int getPositionByViewName(String viewName) {
        if (!TextUtils.isEmpty(viewName) && flowModel != null) {
            List<ViewModel> models = flowModel.getViewsModel();
            for (int i = 0; models != null && i < models.size(); i++) {
                String name = models.get(i).getName();
                if (TextUtils.equals(name, viewName)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        log.d("getView request: [position:" + position + ", lastVisiblePosition:" + lastVisiblePosition + "]");

        ViewElement viewElement = viewElements.get(position, null);
        if (viewElement == null) {
            ViewModel viewModel;
            // isEmpty is BaseAdapter's getCount() == 0 check. The fallback element is built with
            // index 0 and is cached under the requested position.
            if (isEmpty()) {
                log.e("Failed to switch to view - no views!");
                FlowModel notFoundFlowModel = getNotFoundFlowModel();
                List<ViewModel> viewsModel = notFoundFlowModel.getViewsModel();
                if (viewsModel != null) {
                    viewModel = viewsModel.get(0);
                    viewElement = new ViewElement(context, pipeline, viewModel, 0, viewsModel.size());
                } else {
                    throw new RuntimeException("No views found in flow");
                }
            } else {
                viewModel = getItem(position);
                viewElement = new ViewElement(context, pipeline, viewModel, position, getCount());
            }
            // Records the current view name in Crashlytics so that crash reports show which view
            // was on screen.
            Crashlytics.setString("view_name", viewModel.getName());
            Crashlytics.log("view_name: " + viewModel.getName());
            viewElements.put(position, viewElement);
        } else {
            Crashlytics.setString("view_name", viewElement.getViewModel().getName());
            Crashlytics.setString("flow_id", flowModel.getName());
            Crashlytics.log("view_name: " + viewElement.getViewModel().getName());

            //If the view was re-enter
            if (position != lastVisiblePosition) {
                log.d("view element reset initialized");
                viewElement.resetInitialized();
            }
        }

        // Set after the re-entry check, so repeated requests for the same position leave the
        // element's initialized state alone.
        lastVisiblePosition = position;

        View view;

        // The loading layout stands in until the element reports that it is initialized.
        if(!viewElement.isInitialized()){
            log.d("view not initialize yet");
            view = ViewUtils.inflate(context.getLayoutInflater(), R.layout.layout_loading);
        } else {
            log.d("getView: " + position);
            view = viewElement.getView();
            // The element is tagged on its view so callers holding only the view can reach it.
            view.setTag(R.id.TAG_COMPONENT_VIEW, viewElement);
        }

        return view;
    }

    /**
     * Reads the raw resource into a string and parses it as JSON. A read or parse failure is
     * logged and FlowModel receives null. The stream is closed whether or not reading succeeds.
     */
    private FlowModel getNotFoundFlowModel() {
        JSONObject flowModelJson = null;
        InputStream rawFlowStream = context.getResources().openRawResource(R.raw.invalid_flow_model);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            try {
                Utils.copy(rawFlowStream, byteArrayOutputStream);
                // Decodes with the platform default charset.
                String flowStr = byteArrayOutputStream.toString();
                flowModelJson = new JSONObject(flowStr);
            } catch (Exception e) {
                log.w("Failed to read invalid flow from res", e);
            }
        } finally {
            try {
                rawFlowStream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
        return new FlowModel(flowModelJson);
    }

    public Pipeline getPipeline() {
        return pipeline;
    }

    @Override
    public ViewModel getItem(int i) {
        // Returns null for a position outside the model list.
        return i >= 0 && i < flowModel.getViewsModel().size() ? flowModel.getViewsModel().get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns null when no element has been built for that position yet.
     */
    public ViewElement getViewElement(int position){
        return viewElements.get(position, null);
    }

    public int getViewElementCount(){
        return viewElements.size();
    }
}
