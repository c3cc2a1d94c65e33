/*
 * Holds one agency contact as fourteen string fields of person and company data, created only from
 * a Parcel and written back to one in the same fixed order. As list content it is titled by
 * country name and subtitled by city. Because the inherited sort string is the display title,
 * sorting, section letters and filter matching all follow the country. Its id, and therefore its
 * sync key, is the company name.
 */
package com.misalia.messefrankfurt.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AgencyContact extends AbstractBaseModel implements Parcelable {
	public static final String TAG = "AgencyContact";

	/**
	 * All fields are final and assigned only by the Parcel constructor; any of them may be null,
	 * since readString returns whatever was written.
	 */
	private final String contactTitle;

	private final String contactSalutation;

	private final String contactFirstName;

	private final String contactLastName;

	private final String companyName;

	private final String companyUrl;

	private final String companyCity;

	private final String companyStreet;

	private final String companyZip;

	private final String companyPhone;

	private final String companyFax;

	private final String companyMail;

	private final String companyCountryName;

	private final String companyCountryIso3;

	public String getContactTitle() {
		return contactTitle;
	}

	public String getContactSalutation() {
		return contactSalutation;
	}

	public String getContactFirstName() {
		return contactFirstName;
	}

	public String getContactLastName() {
		return contactLastName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getCompanyUrl() {
		return companyUrl;
	}

	public String getCompanyCity() {
		return companyCity;
	}

	public String getCompanyStreet() {
		return companyStreet;
	}

	public String getCompanyZip() {
		return companyZip;
	}

	public String getCompanyPhone() {
		return companyPhone;
	}

	public String getCompanyFax() {
		return companyFax;
	}

	public String getCompanyMail() {
		return companyMail;
	}

	public String getCompanyCountryName() {
		return companyCountryName;
	}

	public String getCompanyCountryIso3() {
		return companyCountryIso3;
	}

	/**
	 * The title is the country, not the company, so contacts group and filter by country in lists.
	 */
	@Override
	public String getDisplayTitle() {
		return companyCountryName;
	}

	@Override
	public String getDisplaySubTitle() {
		return companyCity;
	}

	@Override
	public String getContentType() {
		return TAG;
	}

	/**
	 * Two contacts from the same company share this id and therefore the inherited sync key.
	 */
	@Override
	public String getId() {

		return companyName;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
	 * a field must change both methods, or values land in the wrong fields.
	 */
	public AgencyContact(Parcel in) {
		contactTitle = in.readString();
		contactSalutation = in.readString();
		contactFirstName = in.readString();
		contactLastName = in.readString();
		companyName = in.readString();
		companyUrl = in.readString();
		companyCity = in.readString();
		companyStreet = in.readString();
		companyZip = in.readString();
		companyPhone = in.readString();
		companyFax = in.readString();
		companyMail = in.readString();
		companyCountryName = in.readString();
		companyCountryIso3 = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(contactTitle);
		dest.writeString(contactSalutation);
		dest.writeString(contactFirstName);
		dest.writeString(contactLastName);
		dest.writeString(companyName);
		dest.writeString(companyUrl);
		dest.writeString(companyCity);
		dest.writeString(companyStreet);
		dest.writeString(companyZip);
		dest.writeString(companyPhone);
		dest.writeString(companyFax);
		dest.writeString(companyMail);
		dest.writeString(companyCountryName);
		dest.writeString(companyCountryIso3);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Lets Android rebuild instances from a Parcel through the constructor above.
	 */
	public static final Parcelable.Creator<AgencyContact> CREATOR = new Parcelable.Creator<AgencyContact>() {
		public AgencyContact createFromParcel(Parcel in) {
			return new AgencyContact(in);
		}

		public AgencyContact[] newArray(int size) {
			return new AgencyContact[size];
		}
	};
}
