package org.alnovel.mobile.nfc.utils;

import org.junit.Test;

/**
 * Runs the CMAC check: {@link AESCmacTest#main(String[])} throws at the first wrong CMAC.
 */
public class AESCmacVectorsTest {

    @Test
    public void everyVectorGivesTheExpectedCmac() throws Exception {
        // Any exception from main fails this test.
        AESCmacTest.main(new String[0]);
    }
}
