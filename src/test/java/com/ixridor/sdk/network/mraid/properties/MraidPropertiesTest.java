/*
 * Checks how mraid properties are written: simple key/value pairs as GET or JSON text, combined
 * properties as nested objects, and list properties that keep only the entries they can write.
 */
package com.ixridor.sdk.network.mraid.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixridor.sdk.collections.MultiValueMap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class MraidPropertiesTest {

    /**
     * Passes only if the last line throws; the assertions before it must hold first, because a
     * failed assertion is no IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void simplePropertyWritesGetAndJsonAndRejectsEmptyValue() {
        assertEquals("w=10", SimpleMraidProperty2.createWithKeyAndValue("w", 10).toGet());
        // Keys are written unquoted unless the third argument is true, and numbers are never
        // quoted.
        assertEquals("w:10", SimpleMraidProperty2.createWithKeyAndValue("w", 10).toJson());
        assertEquals("s:1.5", SimpleMraidProperty2.createWithKeyAndValue("s", 1.5f).toJson());
        assertEquals("\"w\":\"x\"", SimpleMraidProperty2.createWithKeyAndValue("w", "x", true).toJson());
        SimpleMraidProperty2.createWithKeyAndValue("w", "");
    }

    @Test
    public void combinedPropertyNestsChildrenAndLeavesOutEmptyOnes() {
        LinkedHashMap<String, MraidBaseProperty> children = new LinkedHashMap<>();
        children.put("a", SimpleMraidProperty2.createWithKeyAndValue("a", 1));
        // A combined property with null children writes null JSON and is left out of its parent.
        children.put("empty", CombinedMraidProperty.create("empty", null));
        children.put("b", SimpleMraidProperty2.createWithKeyAndValue("b", "x"));
        // The flag quotes only the outer key; child keys stay unquoted.
        assertEquals("\"temp\":{a:1,b:\"x\"}", CombinedMraidProperty.create("temp", true, children).toJson());
        assertEquals("temp:{a:1,b:\"x\"}", CombinedMraidProperty.create("temp", children).toJson());
        assertNull(CombinedMraidProperty.create("empty", null).toJson());
    }

    @Test
    public void listPropertiesKeepOnlyValidEntries() {
        // Entries with a comma or a double quote, empty ones and null are dropped, so only a and e
        // remain.
        assertEquals("\"keywords\":[\"a\",\"e\"]", MraidKeywordsProperty.createWithKeywords(
                new ArrayList<>(Arrays.asList("a", "b,c", "d\"", "", null, "e"))).toJson());
        // When no entry is valid, the factory returns null rather than an empty list.
        assertNull(MraidKeywordsProperty.createWithKeywords(new ArrayList<>(Arrays.asList("", "x\""))));

        LinkedHashMap<String, String> pairs = new LinkedHashMap<>();
        pairs.put("z", "1");
        // A value with a double quote drops its pair; the others keep their insertion order, z
        // before a.
        pairs.put("bad", "q\"");
        pairs.put("a", "2");
        assertEquals("\"keyvalues\":[{\"key\":\"z\",\"value\":\"1\"},{\"key\":\"a\",\"value\":\"2\"}]",
                MraidKeyValuesProperty.createWithKeyValues(pairs).toJson());

        // One key may hold several values; an empty value or an empty key is dropped.
        MultiValueMap multi = MultiValueMap.decorate(new LinkedHashMap<String, String>());
        multi.put("q", "x");
        multi.put("q", "");
        multi.put("q", "y");
        multi.put("", "z");
        assertEquals("\"msw\":[{\"key\":\"q\",\"value\":\"x\"},{\"key\":\"q\",\"value\":\"y\"}]",
                MraidMultiMapSearchWordsProperty.createWithSearchWords(multi).toJson());
    }
}
