/*
 * Extends an address with billing extras: a newsletter flag and an optional separate shipping
 * address. It is restored either from an ObjectInput stream through load, or from a Parcel. In a
 * Parcel the base address block comes first, then one newsletter byte, then one ship-flag byte
 * and, only if that byte is 1, a nested Address block.
 */
package com.fendedex.designer.checkout;

import android.os.Parcel;

import java.io.IOException;
import java.io.ObjectInput;

public class InvoiceData extends Address {
    public boolean is_newsletter;
    public boolean is_shipAddress;
    public Address obj_shipAddress;

    /** Not conform with the Parcelable interface. This method only loads data */
    public static final InvoiceData load(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Fields are read in this fixed stream order, which differs from the parcel order. The
        // ship address receives only name and address fields, so its mail and phones stay at their
        // empty defaults.
        InvoiceData i = new InvoiceData();
        i.int_salutation = in.readInt();
        i.str_firstName = in.readUTF();
        i.str_lastName = in.readUTF();
        i.str_company = in.readUTF();
        i.str_street = in.readUTF();
        i.str_addressAddition = in.readUTF();
        i.str_zip = in.readUTF();
        i.str_city = in.readUTF();
        i.str_countryCode = in.readUTF();
        i.str_mail = in.readUTF();
        i.is_newsletter = in.readBoolean();
        i.str_telephone = in.readUTF();
        i.str_telefax = in.readUTF();
        i.is_shipAddress = in.readBoolean();
        if (i.is_shipAddress) {
            i.obj_shipAddress = new Address();
            i.obj_shipAddress.int_salutation = in.readInt();
            i.obj_shipAddress.str_firstName = in.readUTF();
            i.obj_shipAddress.str_lastName = in.readUTF();
            i.obj_shipAddress.str_company = in.readUTF();
            i.obj_shipAddress.str_street = in.readUTF();
            i.obj_shipAddress.str_addressAddition = in.readUTF();
            i.obj_shipAddress.str_zip = in.readUTF();
            i.obj_shipAddress.str_city = in.readUTF();
            i.obj_shipAddress.str_countryCode = in.readUTF();
        }
        return i;
    }

    // parcel constructor
    public InvoiceData(Parcel in) {
        // The base constructor consumes the twelve address fields first, so the two flag bytes
        // below are read from the correct position.
        super(in);
        is_newsletter = (in.readByte()) == 1;
        is_shipAddress = (in.readByte()) == 1;
        if (is_shipAddress) {
            obj_shipAddress = Address.CREATOR.createFromParcel(in);
        }
    }

    public InvoiceData() {
        super();
    }

    public boolean getSuscribeNewsLetter() {
        return is_newsletter;
    }

    /**
     * Returns true only when the flag is set and the object exists, the same condition
     * writeToParcel uses for its ship-flag byte.
     */
    public boolean hasShipAddress() {
        return (is_shipAddress && (obj_shipAddress != null));
    }

    public Address getShipAddress() {
        return obj_shipAddress;
    }

    @Override
    public boolean isValid() {
        boolean valid = true;
        valid &= super.isValid();
        valid &= (!(str_mail.trim().length() <= 0));
        valid &= (!(str_telephone.trim().length() <= 0));
        // The ship address is checked only after the billing part has passed. A set flag with a
        // null address makes the whole object invalid.
        if (valid) {
            valid &= !is_shipAddress || (obj_shipAddress != null && obj_shipAddress.isValid());
        }
        return valid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (is_newsletter ? 1 : 0));
        // The flag byte is written as 1 only when an address follows, so a flagged but null ship
        // address is read back with is_shipAddress false.
        if (is_shipAddress && (obj_shipAddress != null)) {
            dest.writeByte((byte) 1);
            obj_shipAddress.writeToParcel(dest, flags);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static final Creator<InvoiceData> CREATOR
            = new Creator<InvoiceData>() {
        public InvoiceData createFromParcel(Parcel in) {
            return new InvoiceData(in);
        }

        public InvoiceData[] newArray(int size) {
            return new InvoiceData[size];
        }
    };
}
