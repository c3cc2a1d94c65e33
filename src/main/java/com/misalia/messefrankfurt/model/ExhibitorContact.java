/*
 * Holds one contact person of an exhibitor and passes it between Android components as a
 * Parcelable. All fields are final and are filled only from a Parcel by the constructor;
 * writeToParcel writes them back in the same fixed order. The display methods give list text: the
 * name as title, department and position as subtitle, and the image as icon.
 */
package com.misalia.messefrankfurt.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.misalia.messefrankfurt.utils.StringUtils;

public class ExhibitorContact extends AbstractBaseModel implements Parcelable {

    /**
     * Returned by getContentType to tell contact persons apart from other content.
     */
    public static final String CONTENT_TYPE_CONTACT_PERSON = "contact_person";

    private final String myAccountId;
    private final String name;
    private final String image;
    private final String companyName;
    private final String compartment;
    private final String position;
    private final String addressLineOne;
    private final String addressLineTwo;
    private final String addressLineThree;
    private final String addressLineFour;
    private final String addressLineFive;
    private final String addressLineSix;
    private final String mobile;
    private final String phone;
    private final String email;

    /**
     * Android looks up this static field by name to recreate instances, so it must keep this name
     * and stay public.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ExhibitorContact createFromParcel(Parcel in) {
            return new ExhibitorContact(in);
        }

        public ExhibitorContact[] newArray(int size) {
            return new ExhibitorContact[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a field added or moved in
     * one method must be moved in the other too, or every later value lands in the wrong field.
     */
    public ExhibitorContact(Parcel in) {
        this.myAccountId = in.readString();
        this.name = in.readString();
        this.image = in.readString();
        this.companyName = in.readString();
        this.compartment = in.readString();
        this.position = in.readString();
        this.addressLineOne = in.readString();
        this.addressLineTwo = in.readString();
        this.addressLineThree = in.readString();
        this.addressLineFour = in.readString();
        this.addressLineFive = in.readString();
        this.addressLineSix = in.readString();
        this.mobile = in.readString();
        this.phone = in.readString();
        this.email = in.readString();
    }

    public String getMyAccountId() {
        return myAccountId;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompartment() {
        return compartment;
    }

    public String getPosition() {
        return position;
    }

    public String getAddressLineOne() {
        return addressLineOne;
    }

    public String getAddressLineTwo() {
        return addressLineTwo;
    }

    public String getAddressLineThree() {
        return addressLineThree;
    }

    public String getAddressLineFour() {
        return addressLineFour;
    }

    public String getAddressLineFive() {
        return addressLineFive;
    }

    public String getAddressLineSix() {
        return addressLineSix;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getDisplayTitle() {
        return name;
    }

    @Override
    public String getDisplaySubTitle() {
        // Joins department and position with ", " through StringUtils.join.
        return StringUtils.join(", ", compartment, position);
    }

    @Override
    public String getDisplayIconUrl() {
        return image;
    }

    @Override
    public String getSortString() {
        return name;
    }

    /**
     * The account id serves as this record's id.
     */
    @Override
    public String getId() {
        return myAccountId;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and no file descriptors.
        return 0;
    }

    /**
     * Parcel.writeString accepts null, so empty fields survive the round trip as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(myAccountId);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(companyName);
        dest.writeString(compartment);
        dest.writeString(position);
        dest.writeString(addressLineOne);
        dest.writeString(addressLineTwo);
        dest.writeString(addressLineThree);
        dest.writeString(addressLineFour);
        dest.writeString(addressLineFive);
        dest.writeString(addressLineSix);
        dest.writeString(mobile);
        dest.writeString(phone);
        dest.writeString(email);
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE_CONTACT_PERSON;
    }
}
