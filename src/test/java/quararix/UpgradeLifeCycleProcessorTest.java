/*
 * Checks that the singleton UpgradeLifeCycleProcessor calls its listeners in the order they were
 * added, for both phases. It also checks that the ids in Patches.ALL come in ascending order.
 */
package quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class UpgradeLifeCycleProcessorTest {

	@Test
	public void listenersAreCalledInOrderAroundTheUpgrade() {
		final List<String> calls = new ArrayList<String>();
		for (final String name : new String[] { "first", "second" }) {
			UpgradeLifeCycleProcessor.getInstance().addListener(new IUpgradeLifeCycleListener() {
				public void beforeUpgrade() {
					calls.add(name + ".before");
				}

				public void afterUpgrade() {
					calls.add(name + ".after");
				}
			});
		}
		UpgradeLifeCycleProcessor.getInstance().beforeUpgrade();
		UpgradeLifeCycleProcessor.getInstance().afterUpgrade();
		// Every before call runs ahead of every after call, and within each phase the order is the
		// order in which listeners were added.
		assertEquals(Arrays.asList("first.before", "second.before", "first.after", "second.after"), calls);
	}

	@Test
	public void patchesAreListedOldestFirst() {
		List<String> ids = new ArrayList<String>(Patches.ALL.keySet());
		assertEquals("PATCH_20191212", ids.get(0));
		assertEquals("PATCH_20211210", ids.get(ids.size() - 1));
		// Each id must be strictly greater than the one before it in plain string order, so the
		// map order equals sorted order.
		for (int i = 1; i < ids.size(); i++) {
			assertTrue(ids.get(i - 1).compareTo(ids.get(i)) < 0);
		}
	}
}
