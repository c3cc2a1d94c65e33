/*
 * Describes one contact person attached to an event, built from JSON by arrayFromJson and able to
 * travel through an Android Parcel. The Parcel constructor reads the ten string fields in exactly
 * the order writeToParcel writes them. Both must change together, or values shift into the wrong
 * fields. getDisplayTitle and getDisplayIconUrl expose fullNameWithTitle and image for display.
 */
package com.misalia.messefrankfurt.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;

public class EventContact extends AbstractBaseModel implements Parcelable {

    public static final String TAG = "Contact";

    private String category;
    private String image;
    private String position;
    private String vita;
    private String firstName;
    private String lastName;
    private String fullName;
    private String fullNameWithTitle;
    private String company;
    private String companyUrl;

    public EventContact() {
    }

    /**
     * Read order must mirror writeToParcel field for field, since a Parcel carries values by
     * position, not by name.
     */
    public EventContact(Parcel parcel) {
        category = parcel.readString();
        image = parcel.readString();
        position = parcel.readString();
        vita = parcel.readString();
        firstName = parcel.readString();
        lastName = parcel.readString();
        fullName = parcel.readString();
        fullNameWithTitle = parcel.readString();
        company = parcel.readString();
        companyUrl = parcel.readString();
    }

    @Override
    public String getId() {
        // Contacts carry no id or content type, so this method and getContentType return null.
        return null;
    }

    @Override
    public String getContentType() {
        return null;
    }

    public String getCategory() {
        return category;
    }

    public String getImage() {
        return image;
    }

    public String getPosition() {
        return position;
    }

    public String getVita() {
        return vita;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getFullNameWithTitle() {
        return fullNameWithTitle;
    }

    public String getCompany() {
        return company;
    }

    public String getCompanyUrl() {
        return companyUrl;
    }

    @Override
    public String getDisplayIconUrl() {
        return image;
    }

    @Override
    public String getDisplayTitle() {
        return fullNameWithTitle;
    }

    /**
     * Returns null, not an empty list, for a null array. Otherwise it keeps the array order and
     * skips elements for which fromJson returns null, which happens only for a null element.
     */
    public static List<EventContact> arrayFromJson(JsonArray array) {
        List<EventContact> contacts = null;
        if (array != null) {
            contacts = new ArrayList<EventContact>();

            for (JsonElement je : array) {
                EventContact contact = fromJson(je);
                if (contact != null) {
                    contacts.add(contact);
                }
            }
        }

        return contacts;
    }

    /**
     * Returns null only for a null element; each field is copied from the JSON key of the same
     * name.
     */
    private static EventContact fromJson(JsonElement je) {
        GsonUtils parser = GsonUtils.getInstance();

        EventContact c = null;
        if (je != null) {
            c = new EventContact();

            c.category = parser.getString(je, "category");
            c.image = parser.getString(je, "image");
            c.position = parser.getString(je, "position");
            c.vita = parser.getString(je, "vita");
            c.firstName = parser.getString(je, "firstName");
            c.lastName = parser.getString(je, "lastName");
            c.fullName = parser.getString(je, "fullName");
            c.fullNameWithTitle = parser.getString(je, "fullNameWithTitle");
            c.company = parser.getString(je, "company");
            c.companyUrl = parser.getString(je, "companyUrl");
        }

        return c;
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(category);
        parcel.writeString(image);
        parcel.writeString(position);
        parcel.writeString(vita);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(fullName);
        parcel.writeString(fullNameWithTitle);
        parcel.writeString(company);
        parcel.writeString(companyUrl);
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild contacts from a Parcel,
     * either singly or as an array.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public EventContact createFromParcel(Parcel parcel) {
            return new EventContact(parcel);
        }

        @Override
        public EventContact[] newArray(int size) {
            return new EventContact[size];
        }
    };
}
