/*
 * Checks ValueType's name parsing and classification and the SQL type names it reports, then
 * MaskingType's alias lookup, its registry of added types and the language text for one type.
 */
package quararix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class ValueTypeTest {

	@Test
	public void parsesAndClassifiesTypeNames() {
		assertSame(ValueType.BIGDECIMAL, ValueType.parseValueType("BIGDECIMAL", null));
		// A name that does not match a ValueType, or a null name, returns the supplied default.
		assertSame(ValueType.UNKNOWN, ValueType.parseValueType("varchar", ValueType.UNKNOWN));
		assertSame(ValueType.STRING, ValueType.parseValueType(null, ValueType.STRING));
		// Classification takes type names; a name that is no type at all is neither number nor
		// date.
		assertTrue(ValueType.isNumberType("BIGINT"));
		assertFalse(ValueType.isNumberType("BOOLEAN"));
		assertFalse(ValueType.isNumberType("nonsense"));
		assertTrue(ValueType.isDateOrTimeType("TIMESTAMP"));
		assertFalse(ValueType.isDateOrTimeType("STRING"));
		assertEquals("VARCHAR", ValueType.STRING.getSQLType());
		// UNKNOW reports UNKNOWN as its SQL type.
		assertEquals("UNKNOWN", ValueType.UNKNOW.getSQLType());
		assertEquals("DATETIME", ValueType.DATETIME.getSQLType());
	}

	@Test
	public void maskingTypesHaveAliasesAndLanguageNames() {
		assertEquals(MaskingType.MASK.getAlias(), MaskingType.getAlias("MASK"));
		// Registers CUSTOM with a class name; getAll then holds the pair.
		MaskingType.addMaskingType("CUSTOM", "x.Custom");
		assertEquals("x.Custom", MaskingType.getAll().get("CUSTOM"));
		// The English text for REGEXREPLACE is looked up by its enum name.
		assertEquals("Regex replace", StringUtil.getLanguageValue(MaskingType.REGEXREPLACE.name(), Locale.ENGLISH));
		// PRESERVING's toString differs from its enum name.
		assertFalse(MaskingType.PRESERVING.name().equals(MaskingType.PRESERVING.toString()));
	}
}
