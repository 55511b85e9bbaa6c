/*
 * Adds a side drawer to BaseActivity. onCreate sets the drawer layout, hides the loading overlay
 * and locks the drawer closed. The drawer's content is a ViewElement built either from a given
 * ViewModel by createViewDrawer, or from the first view of a server flow fetched by createDrawer,
 * which then opens the drawer and unlocks swiping. The direction field, set only by
 * createViewDrawer, picks the right drawer for RTL and the left one otherwise, and the open, close
 * and isDrawerOpen methods follow it. Component events starting with do: drive the drawer; all
 * other events go to BaseActivity.
 */
package com.rennevex.activities;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.rennevex.components.ViewElement;
import com.rennevex.model.FlowModel;
import com.rennevex.model.ViewModel;
import com.rennevex.sdk.R;
import com.rennevex.serverprotocol.FlowAsyncTask;
import com.rennevex.serverprotocol.SimpleAsyncTaskInterceptor;
import com.rennevex.util.Logger;
import com.rennevex.util.Pipeline;
import com.rennevex.util.Prefs;
import com.rennevex.util.Utils;
import com.rennevex.util.ViewUtils;

public abstract class BaseDrawerActivity extends BaseActivity {
	
	private final static Logger log = Logger.getLogger(BaseDrawerActivity.class);
	
	private DrawerLayout layoutDrawer;
    private ScrollView layoutSideDrawer;
    private ViewElement viewElementSideDrawer;
    protected Prefs prefs;
    // 1 means right-to-left layout
    private int direction;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This layout supplies the overlayLockActivity view that BaseActivity looks up in onStart,
        // as well as the drawer and content_frame views used below.
        setContentView(R.layout.activity_drawer_main);

        prefs = new Prefs(this);

        // Assumes the overlay is a FrameLayout; it starts hidden while the loading counter is
        // still zero.
        FrameLayout viewLoading = viewById(R.id.overlayLockActivity);
        viewLoading.setVisibility(View.GONE);

		this.layoutDrawer = viewById(R.id.drawer_layout);
		// the left drawer until createViewDrawer picks a side from a view's direction
		this.layoutSideDrawer = viewById(R.id.left_drawer);

        // The drawer starts locked closed so that no swipe opens it; only a successful
        // createDrawer unlocks swiping.
        setDrawerSwipeEnabled(false);
    }

	
	/**
	 * Returns false only for a null name or viewModel. The side is re-picked from the view's
	 * layout direction on every call, before the reuse check, so direction changes even when the
	 * content is kept. If the current drawer view already has the same name, nothing is rebuilt
	 * and true is returned. Otherwise the old ViewElement receives onEnd, the side's views are
	 * removed, and a new element is added.
	 */
	protected boolean createViewDrawer(Pipeline pipeline, ViewModel viewModel, int positionInFlow, String name) {
		
		boolean result = true;
		
		if((name == null) || (viewModel == null)) {
			
			result = false;
			
		} else {
			
			direction = ViewUtils.getLayoutDirection(this, pipeline, viewModel);
			if(direction == View.LAYOUT_DIRECTION_RTL){
				layoutSideDrawer = viewById(R.id.right_drawer);
			} else {
				layoutSideDrawer = viewById(R.id.left_drawer);
			}
			
			if(viewElementSideDrawer != null) {
				
				if(viewElementSideDrawer.getViewModel().getName().equals(name)) {

					return result;
					
				} else {
					
					viewElementSideDrawer.onEnd();
					
				}
				
			}
			
			layoutSideDrawer.removeAllViews();

			viewElementSideDrawer = new ViewElement(getActivity(), pipeline, viewModel, positionInFlow, 1);
			layoutSideDrawer.addView(viewElementSideDrawer.getView());
			
			if (viewElementSideDrawer == null) {
				result = false;
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * Fetches the named flow with no pipeline, showing the overlay before the request and hiding
	 * it on every result path. A null FlowModel, or one whose first view cannot be read, leaves
	 * the drawer unchanged and returns true without calling super.onPostExecuteEnd. On success the
	 * drawer is rebuilt from a pipeline holding the flow's JSON, then opened with swiping enabled.
	 * direction is not changed here, so the side stays whatever was last chosen.
	 */
	private void createDrawer(String flow) {
		
    	FlowAsyncTask asyncTask = FlowAsyncTask.create(getActivity(), flow, null, new SimpleAsyncTaskInterceptor<FlowModel>() {
    		
    		@Override
    		public boolean onPreExecuteStart() {
    			
    			setLoadingVisibility(true);
    			
    			return super.onPreExecuteStart();
    			
    		}
    		
    		@Override
        	public boolean onPostExecuteEnd(FlowModel flowModel) {

    			boolean result = true;

    			if (flowModel == null) {
    				
    				setLoadingVisibility(false);
    				
    			} else {
    				
    				Pipeline pipeline = new Pipeline();
    				pipeline.add(flowModel.getJson());

    				ViewModel viewModel = null;

    				try {
    					// get(0) on an empty list, or a null list, throws; both cases are caught
    					// below and treated as failures.
    					viewModel = flowModel.getViewsModel().get(0);
    				} catch (Exception e) {
    					log.e("failed to create drawer view model", e);
    					setLoadingVisibility(false);
    					return result;
    				}

    				// the drawer side last used (the left one if none was)
    				layoutSideDrawer.removeAllViews();

    				if(viewElementSideDrawer != null) {
    					viewElementSideDrawer.onEnd();
    				}

    				viewElementSideDrawer = new ViewElement(getActivity(), pipeline, viewModel, 0, 1);

    				layoutSideDrawer.addView(viewElementSideDrawer.getView());
    				
    				setLoadingVisibility(false);
    				
    				// Opened before swiping is unlocked; openDrawer picks the side from the
    				// current direction.
    				openDrawer();
    				
    				setDrawerSwipeEnabled(true);

    				result = super.onPostExecuteEnd(flowModel);
    				
    			}

    			
    			return result;
    			
    		}
    		
    	});

    	Utils.execute(asyncTask);
    	
	}
	
	/**
	 * Inflates resLayout with a null parent, so the root's XML layout_ attributes are not applied,
	 * and appends it to content_frame; each call adds another child and leaves earlier ones in
	 * place.
	 */
	protected void setMainContent(int resLayout) {
		
		ViewGroup vg = viewById(R.id.content_frame);
		
		vg.addView(this.getLayoutInflater().inflate(resLayout, null));
		
	}
	
	/**
	 * Checks only the side chosen by direction, so a drawer open on the other side reads as
	 * closed.
	 */
	protected boolean isDrawerOpen() {
		
		boolean result;
		
		if(direction == View.LAYOUT_DIRECTION_RTL){
			result = layoutDrawer.isDrawerOpen(Gravity.RIGHT);
		} else {
			result = layoutDrawer.isDrawerOpen(Gravity.LEFT);
		}
		
		return result;
		
	}
	
	/**
	 * Opening is skipped when the drawer already reads as open, so repeated calls have no effect.
	 */
	protected void openDrawer() {

		if (!isDrawerOpen()) {
			
			if(direction == View.LAYOUT_DIRECTION_RTL){
				layoutDrawer.openDrawer(Gravity.RIGHT);
			} else {
				layoutDrawer.openDrawer(Gravity.LEFT);
			}
			
		}
		
	}
	
	/**
	 * Closing is likewise skipped unless the drawer reads as open on the current side.
	 */
	protected void closeDrawer() {
		
		if (isDrawerOpen()) {
			
			if(direction == View.LAYOUT_DIRECTION_RTL){
				layoutDrawer.closeDrawer(Gravity.RIGHT);
			} else {
				layoutDrawer.closeDrawer(Gravity.LEFT);
			}
			
		}
		
	}
	
	/**
	 * LOCK_MODE_LOCKED_CLOSED closes the drawer and blocks swipe-opening; openDrawer can still
	 * open it programmatically.
	 */
	protected void setDrawerSwipeEnabled(boolean val) {
		
		if (val) {
			
			layoutDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			
		} else {
			
			layoutDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			
		}
		
	}	
	
	@Override
    protected void onComponentEvent(String componentName, String event, Bundle data) {
        
		// Handles do:openDrawer, do:closeDrawer, do:toggleDrawer and do:createDrawer:<flow>.
		// Example: do:createDrawer:menu fetches the flow menu, while do:createDrawer: with nothing
		// after it is ignored. Unlike BaseActivity's flow: handling, the flow name is not trimmed.
		// Any other non-empty event goes to BaseActivity, so logout and flow: events still work.
		if (!TextUtils.isEmpty(event)) {
            if (event.equals("do:openDrawer")) {
            	openDrawer();
            } else if (event.equals("do:closeDrawer")) {
            	closeDrawer();
            } else if (event.equals("do:toggleDrawer")) {
                if (isDrawerOpen()) {
                	closeDrawer();
                } else {
                	openDrawer();
                }
            } else if(event.startsWith("do:createDrawer:")) {
            	
            	String flow = event.substring("do:createDrawer:".length());
                
            	if(!TextUtils.isEmpty(flow)) {
            		
            		createDrawer(flow); 
            		
            	}
            	
            } else {
            	
            	super.onComponentEvent(componentName, event, data);
                       	
            }
        }
    }
	
	
}
