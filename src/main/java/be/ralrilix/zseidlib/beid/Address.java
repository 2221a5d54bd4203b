/*
 * Plain holder for the three address fields that BeID.parseAddress fills.
 */
package be.ralrilix.zseidlib.beid;

public class Address {
    public String streetAndNumber;
    public String zip;
    public String municipality;
}
