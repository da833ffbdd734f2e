/*
 * Checks the input rules in PublicFun with fixed examples: certificate names, passwords, and the
 * names of external certificates, whose two trailing numbers give the application and the
 * container.
 */
package com.torbezo.trustaccess.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PublicFunTest {

    @Test
    public void certNameTakesLettersDigitsUnderscoreAndChineseUpTo15() {
        assertTrue(PublicFun.isValidCertName("my_cert01"));
        assertTrue(PublicFun.isValidCertName("证书_1"));
        assertFalse(PublicFun.isValidCertName(""));
        // 16 characters, one past the 15 allowed; a blank or a hyphen is refused too.
        assertFalse(PublicFun.isValidCertName("a23456789012345x"));
        assertFalse(PublicFun.isValidCertName("my cert"));
        assertFalse(PublicFun.isValidCertName("cert-1"));
    }

    @Test
    public void passwordRefusesQuotesBracketsSemicolonBackslashAndBlanks() {
        // 16 characters of letters, digits and common symbols pass, while 41 characters fail
        // below.
        assertTrue(PublicFun.isValidPassword("Abc!@#$%^&*()123"));
        assertFalse(PublicFun.isValidPassword(""));
        assertFalse(PublicFun.isValidPassword("a<b"));
        assertFalse(PublicFun.isValidPassword("a;b"));
        assertFalse(PublicFun.isValidPassword("a'b"));
        assertFalse(PublicFun.isValidPassword("a\"b"));
        assertFalse(PublicFun.isValidPassword("a\\b"));
        assertFalse(PublicFun.isValidPassword("a b"));
        assertFalse(PublicFun.isValidPassword("x".repeat(41)));
    }

    @Test
    public void externalPairMatchesSignToEncOfTheSameContainer() {
        assertTrue(PublicFun.isExternalCertPair("SIGN_1_2", "ENC_1_2"));
        // A SIGN and an ENC name pair only when both trailing numbers match; here the container
        // differs.
        assertFalse(PublicFun.isExternalCertPair("SIGN_1_2", "ENC_1_3"));
    }

    @Test
    public void externalCertNameEndsInItsApplicationAndContainer() {
        // In SDKeyCert_SM2_SIGN_1_2 the application number is 1 and the container number 2.
        assertEquals(1, PublicFun.readExternalCertAppNum("SDKeyCert_SM2_SIGN_1_2"));
        assertEquals(2, PublicFun.readExternalCertContainerNum("SDKeyCert_SM2_SIGN_1_2"));
    }
}
