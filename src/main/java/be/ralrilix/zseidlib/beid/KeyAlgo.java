/*
 * The two key algorithms, RSA and EC, a card key may use.
 */
package be.ralrilix.zseidlib.beid;

public enum KeyAlgo {
    RSA, EC
}
