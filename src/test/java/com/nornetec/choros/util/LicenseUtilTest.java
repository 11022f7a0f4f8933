/*
 * Checks LicenseUtil's static tables: which test families a product, licence class and licence
 * type unlock, and how licence types map to the types the UI shows and how they rank. It also
 * checks how licence keys are hidden inside messages. Everything is static, so no context or setup
 * is needed.
 */
package com.nornetec.choros.util;

import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.choros.model.license.LicenseClass;
import com.nornetec.choros.model.type.LicenseType;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LicenseUtilTest {

    @Test
    public void handledTestsFollowTheKeyClassAndType() {
        ImmutableList<BenchmarkTestFamily> complete =
                LicenseUtil.getHandledTests(Product.DM, LicenseClass.APPLICATION, LicenseType.PROFESSIONAL);
        ImmutableList<BenchmarkTestFamily> icft =
                LicenseUtil.getHandledTests(Product.DM, LicenseClass.APPLICATION, LicenseType.ADVANCED_ICFT);
        ImmutableList<BenchmarkTestFamily> icftp =
                LicenseUtil.getHandledTests(Product.DM, LicenseClass.APPLICATION, LicenseType.ADVANCED_ICFTP);

        // With the APPLICATION class, PROFESSIONAL unlocks 15 families, ADVANCED_ICFT one fewer
        // and without PORT_ROYAL, and ADVANCED_ICFTP 16.
        assertEquals(15, complete.size());
        assertTrue(complete.contains(BenchmarkTestFamily.PORT_ROYAL));
        assertEquals(14, icft.size());
        assertTrue(icft.contains(BenchmarkTestFamily.NIGHT_RAID));
        assertFalse(icft.contains(BenchmarkTestFamily.PORT_ROYAL));
        assertEquals(16, icftp.size());
        assertFalse(LicenseUtil.getHandledTests(Product.DM, LicenseClass.APPLICATION, LicenseType.BASIC)
                .contains(BenchmarkTestFamily.TIME_SPY));
        // A PORT_ROYAL class key unlocks exactly its two families, in this order.
        assertEquals(ImmutableList.of(BenchmarkTestFamily.PORT_ROYAL, BenchmarkTestFamily.PORT_ROYAL_STRESS_TEST),
                LicenseUtil.getHandledTests(Product.DM, LicenseClass.PORT_ROYAL, LicenseType.ADVANCED));
        // A class with no families for the given product gives an empty list rather than an
        // exception.
        assertTrue(LicenseUtil.getHandledTests(Product.VRMARK, LicenseClass.TIME_SPY, LicenseType.ADVANCED).isEmpty());
        // The stress test's DLC name must become time-spy-test once night-raid is replaced by
        // time-spy, so it follows the same name-test pattern as the other DLCs.
        assertEquals("time-spy-test", LicenseUtil.getDlcNameForTest(BenchmarkTestFamily.NIGHT_RAID_STRESS_TEST)
                .replace("night-raid", "time-spy"));
    }

    @Test
    public void uiTypesCollapseTheVariants() {
        // Dated and ICFT variants map to the plain type the UI shows, and a type with no variant
        // maps to itself.
        assertEquals(LicenseType.PROFESSIONAL, LicenseUtil.getUiType(LicenseType.PROFESSIONAL_DATED_ALL));
        assertEquals(LicenseType.ADVANCED, LicenseUtil.getUiType(LicenseType.ADVANCED_ICFTP));
        assertEquals(LicenseType.SITE, LicenseUtil.getUiType(LicenseType.SITE));
    }

    @Test
    public void typesAtLeastAsPowerfulFollowTheDeclarationOrder() {
        // SITE is followed only by DEVELOPER: the list runs from the given type to the end of the
        // declaration order, so from BASIC it holds every value.
        assertEquals(ImmutableList.of(LicenseType.SITE, LicenseType.DEVELOPER),
                LicenseUtil.getLicenseTypesAtLeastThisPowerful(LicenseType.SITE));
        ImmutableList<LicenseType> fromAdvanced = LicenseUtil.getLicenseTypesAtLeastThisPowerful(LicenseType.ADVANCED);
        assertFalse(fromAdvanced.contains(LicenseType.BASIC));
        assertTrue(fromAdvanced.indexOf(LicenseType.ADVANCED_ICFTP) < fromAdvanced.indexOf(LicenseType.PROFESSIONAL));
        assertEquals(LicenseType.values().length,
                LicenseUtil.getLicenseTypesAtLeastThisPowerful(LicenseType.BASIC).size());
    }

    @Test(expected = RuntimeException.class)
    public void licenseDataOfAnUndefinedCombinationThrows() {
        // There is no data for PCMARK_10 with SITE and the APPLICATION class. The test passes on
        // any RuntimeException subclass.
        LicenseUtil.getLicenseData(Product.PCMARK_10, LicenseType.SITE, LicenseClass.APPLICATION);
    }

    @Test
    public void keysInMessagesAreMasked() {
        // The fifteen characters between the second group and the last three are each replaced by
        // an asterisk, so the message keeps its length. Text with no key passes through unchanged.
        assertEquals("key 3DM-ABCD-***************XYZ", LicenseUtil.getScrambledMessage("key 3DM-ABCD-EFGH-IJKL-MNOP-XYZ"));
        assertEquals("no key", LicenseUtil.getScrambledMessage("no key"));
    }
}
