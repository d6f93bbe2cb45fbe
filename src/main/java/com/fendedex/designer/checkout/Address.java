/*
 * Holds one customer address as public mutable fields that start non-null (salutation 2, country
 * "DE", empty strings elsewhere), exposes them through getters, checks completeness in isValid,
 * and carries them across Android components as a Parcelable. The parcel constructor and
 * writeToParcel must keep the same field order. InvoiceData appends its own fields after this
 * block, so reordering fields here also shifts every subclass read.
 */
package com.fendedex.designer.checkout;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes a shipping or billing address for a customer.
 * Simply contains multiple fields and provides read access to them.
 */
public class Address implements Parcelable {

    /**
     * These defaults keep every field non-null in a freshly built address, which isValid relies on
     * because it trims without null checks.
     */
    public int int_salutation = 2;
    public String str_firstName = "";
    public String str_lastName = "";
    public String str_street = "";
    public String str_city = "";
    public String str_zip = "";
    public String str_countryCode = "DE";
    public String str_mail = "";
    public String str_telephone = "";
    public String str_telefax = "";
    public String str_company = "";
    public String str_addressAddition = "";

    public Address() {
        super();
    }

    // parcel constructor
    Address(Parcel in) {
        // Only code in this package, such as the CREATOR and InvoiceData, can use this
        // constructor. Reads must follow writeToParcel exactly, and the trailing comments pair
        // each read with its write position.
        int_salutation = in.readInt();                  //  0 =>  1,
        str_firstName = in.readString();                //  1 =>  2,
        str_lastName = in.readString();                 //  2 =>  3,
        str_street = in.readString();                   //  3 =>  4,
        str_city = in.readString();                     //  4 =>  5,
        str_zip = in.readString();                      //  5 =>  6,
        str_countryCode = in.readString();              //  6 =>  7,
        str_mail = in.readString();                     //  7 =>  8,
        str_telephone = in.readString();                //  8 =>  9,
        str_telefax = in.readString();                  //  9 => 10,
        str_company = in.readString();                  // 10 => 11,
        str_addressAddition = in.readString();          // 11 => 12,
    }

    public int getSalutation() {
        return int_salutation;
    }

    public String getFirstName() {
        return str_firstName;
    }

    public String getLastName() {
        return str_lastName;
    }

    public String getCompany() {
        return str_company;
    }

    public String getStreet() {
        return str_street;
    }

    public String getAddressAddition() {
        return str_addressAddition;
    }

    public String getZip() {
        return str_zip;
    }

    public String getCity() {
        return str_city;
    }

    public String getCountryCode() {
        return str_countryCode;
    }

    public String getMail() {
        return str_mail;
    }

    public String getTelephone() {
        return str_telephone;
    }

    public String getTelefax() {
        return str_telefax;
    }

    // Data validation
    public boolean isValid() {
        // Requires a non-blank first name, last name, street and city, a zip of exactly four or
        // five digits, and a country code whose trimmed length is two. Salutation, mail, phones
        // and company are not checked. Every checked field must be non-null, otherwise trim throws
        // NullPointerException.
        boolean valid = true;

        valid &= (!(str_firstName.trim().length() <= 0));
        valid &= (!(str_lastName.trim().length() <= 0));
        valid &= (!(str_street.trim().length() <= 0));
        valid &= (!(str_city.trim().length() <= 0));
        // matches tests the whole string, so "1234" and "12345" pass while "123456", " 1234" or
        // "12a45" fail.
        valid &= (!(str_zip.trim().length() <= 0) && str_zip.matches("\\d{4,5}"));
        valid &= (!(str_countryCode.trim().length() != 2));
        return valid;
    }

    // parcelable methods

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(int_salutation);                  //  0 =>  1,
        dest.writeString(str_firstName);                //  1 =>  2,
        dest.writeString(str_lastName);                 //  2 =>  3,
        dest.writeString(str_street);                   //  3 =>  4,
        dest.writeString(str_city);                     //  4 =>  5,
        dest.writeString(str_zip);                      //  5 =>  6,
        dest.writeString(str_countryCode);              //  6 =>  7,
        dest.writeString(str_mail);                     //  7 =>  8,
        dest.writeString(str_telephone);                //  8 =>  9,
        dest.writeString(str_telefax);                  //  9 => 10,
        dest.writeString(str_company);                  // 10 => 11,
        dest.writeString(str_addressAddition);          // 11 => 12,
    }

    /**
     * Android uses this to rebuild addresses, and InvoiceData uses it to read a nested ship
     * address.
     */
    public static final Creator<Address> CREATOR
            = new Creator<Address>() {
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
