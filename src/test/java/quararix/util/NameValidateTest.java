/*
 * Checks which characters NameValidate treats as special in names and what it puts in their place,
 * then which service calls FilterUtil exempts from the login check and which count as allowed
 * admin operations.
 */
package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NameValidateTest {

	@Test
	public void specialCharactersAreFoundAndReplaced() {
		assertTrue(NameValidate.hasSpecialChar("a/b"));
		// The entity text &quot counts as special even without its semicolon.
		assertTrue(NameValidate.hasSpecialChar("a&quotb"));
		// A comma passes the first check but fails the second, so the two checks use different
		// character sets; null is not special.
		assertFalse(NameValidate.hasSpecialChar("a,b"));
		assertTrue(NameValidate.hasSpecialChar2("a,b"));
		assertFalse(NameValidate.hasSpecialChar2(null));

		// Each mark becomes a wide Unicode form of itself, and HTML entities are replaced as whole
		// entities, not character by character.
		assertEquals("a\uff0fb\u3002c", NameValidate.replaceSpecialChar("a/b.c"));
		assertEquals("x\uff1cy\uff1e\uff02z", NameValidate.replaceSpecialChar("x&lt;y&gt;&quot;z"));
		assertEquals("a\uff0cb\uff1bc", NameValidate.replaceSpecialChar2("a,b;c"));
		assertEquals("plain", NameValidate.replaceSpecialChar2("plain"));
		// For HANA the dot is dropped; for MySQL it is kept.
		assertEquals("ab", NameValidate.replaceSpecialChar("a.b", DBType.HANA));
		assertEquals("a.b", NameValidate.replaceSpecialChar("a.b", DBType.MYSQL));
	}

	@Test
	public void loginFilterRules() {
		// Null service and method still need the check, but an empty service name does not.
		assertTrue(FilterUtil.needToCheck(null, null));
		assertTrue(FilterUtil.needToCheck("ReportService", "open"));
		assertFalse(FilterUtil.needToCheck("", "open"));
		assertFalse(FilterUtil.needToCheck("UserService", "login"));
		assertTrue(FilterUtil.needToCheck("UserService", "changePassword"));
		// Certain service and method pairs, and isShareResource on any service, skip the check.
		assertFalse(FilterUtil.needToCheck("ProxyConfigXmlService", "testConnection"));
		assertFalse(FilterUtil.needToCheck("AnyService", "isShareResource"));

		// Only listed ManagementService methods pass; a null class name fails.
		assertTrue(FilterUtil.filterAdminOperation("ManagementService", "getAllSessionMsg"));
		assertFalse(FilterUtil.filterAdminOperation("ManagementService", "shutdown"));
		assertFalse(FilterUtil.filterAdminOperation(null, "getInstance"));
	}
}
