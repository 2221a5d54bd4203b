/*
 * Chooses which card key, authentication or non-repudiation, verifyPin checks.
 */
package be.ralrilix.zseidlib.beid;

public enum KeyType {
    KT_AUTHENTICATION_KEY, KT_NONREPUDIATION_KEY
}
