/*
 * Checks that the rule factories drop empty URLs and reject a rule with no URL or a zero mid time,
 * and that sorting puts start rules first, then mid rules by time, then end rules.
 */
package com.ixridor.sdk.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AdShowRuleTest {

    @Test
    public void factoriesDropEmptyUrlsAndRejectBadRules() {
        // Empty and null URLs are dropped, and the rest keep their order.
        assertEquals(Arrays.asList("a", "b"), AdShowRule.createStartRule(0, "a", "", null, "b").getRuleUrls());
        assertEquals(AdShowRule.Type.MID, AdShowRule.createMidRule(0, 5, "a").getShowType());
        for (Runnable bad : Arrays.<Runnable>asList(
                () -> AdShowRule.createEndRule(0, "", null),
                () -> AdShowRule.createStartRule(0),
                () -> AdShowRule.createMidRule(0, 0, "a"))) {
            try {
                bad.run();
                // Reached only when the factory returned without throwing.
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void rulesSortStartThenMidByTimeThenEnd() {
        AdShowRule end = AdShowRule.createEndRule(0, "e");
        AdShowRule lateMid = AdShowRule.createMidRule(1, 10000, "m2");
        AdShowRule start = AdShowRule.createStartRule(2, "s");
        AdShowRule earlyMid = AdShowRule.createMidRule(3, 5000, "m1");
        AdShowRule secondStart = AdShowRule.createStartRule(4, "s2");
        List<AdShowRule> rules = new ArrayList<>(Arrays.asList(end, lateMid, secondStart, start, earlyMid));
        // The input has secondStart before start, yet start (first argument 2) is expected before
        // secondStart (4), and earlyMid (5000) before lateMid (10000) despite their first
        // arguments 3 and 1.
        Collections.sort(rules);
        assertEquals(Arrays.asList(start, secondStart, earlyMid, lateMid, end), rules);
    }
}
