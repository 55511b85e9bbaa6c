/*
 * Tests that turn server JSON answers into models: a flow definition into FlowModel with its
 * ViewModel and ComponentModel lists, a flow model through a Java serialization round trip, and a
 * resources answer into ResourcesModel. The JSON strings use single quotes, which org.json's
 * JSONObject accepts. The last test also puts a ResourcesModel into the Globals singleton so that
 * a Pipeline "resources:" path resolves through it, and puts the old model back afterwards.
 */
package com.rennevex.model;

import static org.junit.Assert.*;

import com.rennevex.util.Globals;
import com.rennevex.util.Pipeline;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the server's flow and resources answers are parsed into models. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
	/**
	 * Mixes valid entries with 'junk' strings to show what the parsers drop: styles keep their one
	 * object and the view keeps one of its two components, yet views keep both entries and the
	 * junk one becomes a view with no name. Attribute values of several JSON types exercise the
	 * typed getters.
	 */
	private static final String FLOW = "{'name':'signup','initial_view_index':1,'analytics_dimensions':['e1','Biz'],"
			+ "'actions':{'begin':['b1'],'end':['e1']},'styles':[{'s':1},'junk'],"
			+ "'views':[{'name':'details','view':'form','attributes':{'allow_refresh':false},'step_info':{'title':'Your details'},"
			+ "  'components':[{'component':'button','name':'go','binding':{'in':'a','out':'b.c'},'actions':{'click':['c1']},"
			+ "    'attributes':{'value':'Go','size':'5','flag':'TRUE','row':{'h':72},'list':[1,2]}},'junk']},"
			+ " 'junk']}";

	@Test
	public void flowParsesItsViewsAndComponents() throws Exception {
		FlowModel flow = new FlowModel(new JSONObject(FLOW));
		assertEquals("signup", flow.getName());
		assertEquals(1, flow.getInitialViewIndex());
		assertEquals(Arrays.asList("e1", "Biz"), flow.getAnalyticsDimensions());
		assertEquals(Arrays.asList("b1"), flow.getBeginActions());
		assertEquals(Arrays.asList("e1"), flow.getEndActions());
		assertEquals(1, flow.getStyles().size());
		assertEquals(2, flow.getViewsModel().size());
		assertNull(flow.getViewsModel().get(1).getViewName());
		// A flow without initial_view_index starts at view 0.
		assertEquals(0, new FlowModel(new JSONObject("{'views':[]}")).getInitialViewIndex());

		ViewModel view = flow.getViewsModel().get(0);
		assertEquals("details", view.getViewName());
		assertEquals("form", view.getView());
		assertEquals("Your details", view.getTitle());
		assertFalse(view.isAllowRefresh());
		assertEquals(1, view.getComponents().size());

		ComponentModel button = view.getComponents().get(0);
		assertEquals("button", button.getComponent());
		assertEquals("go", button.getName());
		assertEquals("b.c", button.getBinding().get("out"));
		assertEquals(Arrays.asList("c1"), button.getClickActions());
		assertEquals("Go", button.getAttribute("value", ""));
		// 'size' is the string "5", and getInt still returns 5.
		assertEquals(5, button.getAttributes().getInt("size", 0));
		// 'flag' is the string "TRUE", read as Boolean.TRUE.
		assertEquals(Boolean.TRUE, button.getAttributes().getBoolean("flag"));
		// Nested values come back as JSON types: row's h is 72 and list has 2 items.
		assertEquals(72, button.<JSONObject>getAttribute("row", null).getInt("h"));
		assertEquals(2, button.getAttributes().<JSONArray>get("list").length());
	}

	@Test
	public void savedFlowIsParsedAgainAfterRestore() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The model is written with Java serialization and read back; name, initial index and
			// nested component names must all come through.
			out.writeObject(new FlowModel(new JSONObject(FLOW)));
		}
		FlowModel flow = (FlowModel) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("signup", flow.getName());
		assertEquals(1, flow.getInitialViewIndex());
		assertEquals("go", flow.getViewsModel().get(0).getComponents().get(0).getName());
	}

	@Test
	public void resourcesAnswerFeedsResourcesReferences() throws Exception {
		ResourcesModel resources = new ResourcesModel(new JSONObject("{'status':1,'resources':{'general':{'resources_version':4},"
				+ "'specific':{'images':{'logo':'http://127.0.0.1:8087/static/logo.png'}},'rennevex_hosts':['127.0.0.1']}}"));
		// generalVersion comes from resources.general.resources_version, 4 here, and a null answer
		// gives 0 instead of throwing.
		assertEquals(4, resources.generalVersion);
		assertEquals(Arrays.asList("127.0.0.1"), resources.getRennevexHosts());
		assertEquals(0, new ResourcesModel(null).generalVersion);

		// Globals is shared by the whole process, so the previous model is restored in finally
		// even when the assertion fails, leaving other tests unaffected.
		ResourcesModel before = Globals.getInstance().getResourcesModel();
		Globals.getInstance().setResourcesModel(resources);
		try {
			// The path after "resources:" is looked up under specific, so images.logo gives the
			// logo URL.
			assertEquals("http://127.0.0.1:8087/static/logo.png",
					new Pipeline().getValue(RuntimeEnvironment.getApplication(), "resources:images.logo"));
		} finally {
			Globals.getInstance().setResourcesModel(before);
		}
	}
}
