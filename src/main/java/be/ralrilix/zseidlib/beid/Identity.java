/*
 * Plain holder for identity values filled by BeID.parseIdentity. Each field comes from one record
 * tag and stays null when that tag is absent. All fields are decoded text, except chipNumber and
 * hashPhoto, which come from ByteText.convert.
 */
package be.ralrilix.zseidlib.beid;

public class Identity {
    public String cardNumber;
    public String chipNumber;
    public String cardValidityDateBegin;
    public String cardValidityDateEnd;
    public String cardDeliveryMunicipality;
    public String nationalNumber;
    public String name;
    public String firstName;
    public String otherName;
    public String nationality;
    public String birthLocation;
    public String birthDate;
    public String sex;
    public String nobleCondition;
    public String documentType;
    public String specialStatus;
    public String hashPhoto;
    public String duplicata;
    public String specialOrganisation;
    public String memberOfFamily;
    public String dateAndCountryOfProtection;
    public String workPermitMention;
    public String vatNumber1;
    public String vatNumber2;
    public String regionNumber;
}
