/*
 * Checks Pipeline under Robolectric. Pass data seeds the in, out and internal sections, which
 * prefixed or bare paths then read. Answers merged with add deepen in and out but leave internal
 * untouched. addOut creates the objects along a dotted path as it writes.
 */
package com.rennevex.util;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pipeline that carries a flow's data: seeding, path reads and writes, merging answers. */
@RunWith(RobolectricTestRunner.class)
public class PipelineTest {

	@Test
	public void passDataSeedsTheSectionsThatPathsRead() {
		Pipeline p = new Pipeline("{\"in\":{\"plans\":[{\"title\":\"Basic\"}],\"n\":2},"
				+ "\"out\":{\"user\":{\"name\":\"Dana\"}},\"internal\":{\"k\":\"v\"}}");
		assertEquals("Basic", p.get("in:plans.0.title"));
		// A bare path with no section prefix still finds n, which was seeded under in.
		assertEquals(Integer.valueOf(2), p.get("n"));
		assertEquals("Dana", p.getValue(RuntimeEnvironment.getApplication(), "out:user.name"));
		// Text that does not resolve as a path comes back from getValue unchanged.
		assertEquals("literal", p.getValue(RuntimeEnvironment.getApplication(), "literal"));
		// Walking past a string leaf gives null instead of throwing.
		assertNull(p.get("out:user.name.more"));
		assertEquals("v", p.getInternal("k"));
		// The internal section is left out of the JSON unless toJsonString is asked for it with
		// true.
		assertFalse(p.toJsonString().contains("internal"));
		assertTrue(p.toJsonString(true).contains("\"internal\":{\"k\":\"v\"}"));
		// Blank pass data is accepted and leaves out empty.
		assertEquals(0, new Pipeline(" ").getOut().length());
		try {
			// Malformed JSON must fail in the constructor with a runtime exception, not be
			// swallowed.
			new Pipeline("{broken");
			fail("malformed pass data must not pass");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void answersMergeIntoInAndOutButNotInternal() throws Exception {
		Pipeline p = new Pipeline("{\"out\":{\"user\":{\"name\":\"Dana\"},\"keep\":true}}");
		// The answer's user object holds only age, so this checks a deep merge rather than a
		// replacement.
		p.add(new JSONObject("{\"in\":{\"x\":1},\"out\":{\"user\":{\"age\":30}},\"internal\":{\"k\":1}}"));
		// name and keep survive because the merge adds keys and keeps the ones already there.
		assertEquals("Dana", p.getOut("user.name"));
		assertEquals(Integer.valueOf(30), p.getOut("user.age"));
		assertEquals(Boolean.TRUE, p.getOut("keep"));
		assertEquals(Integer.valueOf(1), p.getIn("x"));
		// internal in an answer is ignored, so k stays unset.
		assertNull(p.getInternal("k"));
	}

	@Test
	public void outPathsBuildTheObjectsOnTheWay() {
		Pipeline p = new Pipeline();
		p.addOut("user", "flat");
		// user holds a plain string at this point, yet the deeper write succeeds, so that string
		// is replaced by the objects on the way.
		p.addOut("user.address.city", "Haifa");
		p.addOut("user.subscribed", true);
		assertEquals("Haifa", p.getOut("user.address.city"));
		assertEquals(Boolean.TRUE, p.getOut("user.subscribed"));
	}
}
