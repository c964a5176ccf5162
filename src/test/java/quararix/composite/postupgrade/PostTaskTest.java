/*
 * Checks the natural order of PostTask: first by date, and for equal dates by the module order
 * looked up from the prefix of the task name. Task is a minimal subclass that falls back to
 * PostTask's default date when its own date is null. Module orders are static, so reset clears
 * them after the test.
 */
package quararix.composite.postupgrade;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class PostTaskTest {

	private static class Task extends PostTask {
		private final String date;
		private final String name;

		Task(String date, String name) {
			this.date = date;
			this.name = name;
		}

		public boolean doUpgrade() {
			return true;
		}

		public String getNewVersion() {
			return "1";
		}

		public String getDate() {
			// A null date falls back to the base class's date, which the expected order places
			// between the two explicit dates.
			return date == null ? super.getDate() : date;
		}

		public String getTaskName() {
			return name;
		}
	}

	@After
	public void reset() {
		PostTask.setModuleOrders(null);
	}

	@Test
	public void tasksSortByDateThenModuleOrder() {
		Map<String, Integer> orders = new HashMap<String, Integer>();
		orders.put("mod.core", 1);
		orders.put("mod.extra", 2);
		PostTask.setModuleOrders(orders);
		List<PostTask> tasks = new ArrayList<PostTask>(Arrays.asList(
				new Task("2020-01-01 00:00:00", "mod.extra.Late"),
				new Task("2020-01-01 00:00:00", "mod.core.Late"),
				new Task(null, "mod.extra.Default"),
				new Task("2019-01-01 10:00:00", "mod.extra.Early")));
		Collections.sort(tasks);
		List<String> names = new ArrayList<String>();
		for (PostTask t : tasks) {
			names.add(t.getTaskName());
		}
		// Early and Default come before the pair with the same date. Within that pair, mod.core
		// (order 1) comes before mod.extra (order 2) even though it was listed second.
		assertEquals(Arrays.asList("mod.extra.Early", "mod.extra.Default", "mod.core.Late", "mod.extra.Late"), names);
	}
}
