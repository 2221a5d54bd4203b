/*
 * Hash algorithms the card signs; HashParams gives each one's length and prefix.
 */
package be.ralrilix.zseidlib.beid;

public enum HashAlgo {
    SHA1, SHA256, SHA384, SHA512
}
