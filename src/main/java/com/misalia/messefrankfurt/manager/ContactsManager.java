/*
 * Matches a scanned contact against the device address book, then either creates a new contact
 * from it or merges its fields into the contact it matched. getContactFromAdressbook stores the
 * scan and looks for an existing contact by display name, then by given plus family name, then by
 * the joined name in either name field, and finally by phone number. The first hit goes into
 * mContactId, and the listener is told whether merging can be offered. newOrMergeContact later
 * reads that shared state and calls addContacts, which builds one batch of inserts that skips
 * values the target already has, applies the batch and opens the raw contact. The lookup must
 * therefore run before newOrMergeContact for a merge to reach the matched contact; the two
 * getParsedAddress overloads turn ticket data or pipe-separated scans into the
 * AddressBookParsedResult both paths use.
 */
package com.misalia.messefrankfurt.manager;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.PostalAddress;
import com.misalia.messefrankfurt.model.TicketContact;
import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ContactsManager {

	/**
	 * Column index of CONTACT_ID in the cursors read by getContactFromAdressbook; every
	 * name-lookup projection lists CONTACT_ID first.
	 */
	private static final int ID = 0;
	private final Context mContext;
	private final ContactChangesListener mContactChangesListener;
	/**
	 * Aggregate contact id of the current match, or null when there is none. It is reset at the
	 * start of each lookup and again at the end of addContacts.
	 */
	private String mContactId = null;
	/**
	 * Last scanned contact, kept so newOrMergeContact can save it after the user picks new or
	 * merge.
	 */
	private AddressBookParsedResult mAdressBookParsedResult;
	String TAG = "ContactsManager";

	public ContactsManager(Context context, ContactChangesListener contactChangesListener) {
		mContext = context;
		mContactChangesListener = contactChangesListener;
	}

	public void getContactFromAdressbook(AddressBookParsedResult addressBookParsedResult) {
		// Clearing the previous match first keeps a later "merge" from writing into a contact
		// found for an earlier scan.
		mContactId = null;
		mAdressBookParsedResult = addressBookParsedResult;

		// get contact details
		if (mContext != null) {
			// Null or empty when the scan has no usable name; the else branch then shows a dialog
			// and no lookup runs.
			String scanName = getDisplayName(addressBookParsedResult);

			if (!TextUtils.isEmpty(scanName)) {
				ContentResolver contentResolver = mContext.getContentResolver();
				String[] phoneNumbers = addressBookParsedResult.getPhoneNumbers();

				// get last and forename from names
				String forename = getForeName(addressBookParsedResult);
				String lastname = getLastName(addressBookParsedResult);
				// Null names become empty strings so the query helpers below always bind non-null
				// selection arguments.
				forename = (forename == null) ? "" : forename;
				lastname = (lastname == null) ? "" : lastname;

				// ask for contactId by displayName, name, givenName and
				// lastname
				if (mContactId == null) {
					// Each lookup step returns on its first row after closing its cursor;
					// otherwise it closes the cursor before the next query opens a new one.
					Cursor cursor = getPhoneLookUpDisplayName(scanName, contentResolver);
					if (cursor.moveToNext()) {
						mContactId = cursor.getString(ID);
						mContactChangesListener.showMergeOptions(true);
						cursor.close();
						return;
					}
					// Check if combination last and forenames find a contact
					cursor.close();
					// Exact match on both fields. Example: the scanned name "anna maria schmidt"
					// gives forename "Anna Maria" and lastname "Schmidt", so only a contact with
					// exactly that given and family name matches.
					cursor = getPhoneLookUpName(lastname, forename, contentResolver);
					if (cursor.moveToNext()) {
						mContactId = cursor.getString(ID);
						mContactChangesListener.showMergeOptions(true);
						cursor.close();
						return;
					}
					// Check if concatenation last and forenames like forename
					// lastname find a contact by given name
					cursor.close();
					// Covers contacts whose whole name sits in the given-name field, e.g. a given
					// name of "Anna Maria Schmidt".
					cursor = getPhoneLookUpGivenName(lastname, forename, contentResolver);
					if (cursor.moveToNext()) {
						mContactId = cursor.getString(ID);
						mContactChangesListener.showMergeOptions(true);
						cursor.close();
						return;
					}

					// Check if concatenation last and forenames like forename
					// lastname find a contact by family name
					cursor.close();
					// Same joined string as above, compared against the family-name field instead.
					cursor = getPhoneLookUpLastName(lastname, forename, contentResolver);
					if (cursor.moveToNext()) {
						mContactId = cursor.getString(ID);
						cursor.close();
						mContactChangesListener.showMergeOptions(true);
						return;
					}

					cursor.close();
					// Last resort, matching by phone number; this helper closes its own cursors.
					// If it also finds nothing, the listener is told to offer only a new contact.
					mContactId = getContactIdFromNumber(phoneNumbers);
					if (mContactId != null) {
						mContactChangesListener.showMergeOptions(true);
						return;
					}

					// contact not found
					mContactChangesListener.showMergeOptions(false);
				}
			} else {
				// Shown when the scan has no name that survives getDisplayName, so no lookup can
				// be made.
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				dialog.setTitle(mContext.getString(R.string.scanner_contact_unknown));
				dialog.setMessage(mContext.getString(R.string.scanner_missing_names));
				dialog.setPositiveButton(android.R.string.ok, null);
				dialog.show();
			}
		}
	}

	/**
	 * Returns an open cursor whose column 0 is CONTACT_ID; the caller must close it. The name is
	 * bound as an argument and must match exactly.
	 */
	private Cursor getPhoneLookUpDisplayName(String scanName, ContentResolver contentResolver) {
		String[] projection = { ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME };

		Cursor cursor = contentResolver.query(
				ContactsContract.Data.CONTENT_URI,
				projection,
				ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " = ?",
				new String[] { scanName },
				null);
		return cursor;
	}

	/**
	 * Both given and family name must match, each bound as its own argument.
	 */
	private Cursor getPhoneLookUpName(String lastname, String forename, ContentResolver contentResolver) {
		String[] projection = { ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME };

		Cursor cursor = contentResolver.query(
				ContactsContract.Data.CONTENT_URI,
				projection,
				ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + " = ?",
				new String[] { forename, lastname },
				null);
		return cursor;
	}

	/**
	 * Binds the string "forename lastname", separated by one space, against the given-name column.
	 */
	private Cursor getPhoneLookUpGivenName(String lastname, String forename, ContentResolver contentResolver) {
		String[] projection = { ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME };

		Cursor cursor = contentResolver.query(
				ContactsContract.Data.CONTENT_URI,
				projection,
				ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + " = ?",
				new String[] { forename + " " + lastname },
				null);

		return cursor;
	}

	/**
	 * Binds the same joined "forename lastname" string, but against the family-name column.
	 */
	private Cursor getPhoneLookUpLastName(String lastname, String forename, ContentResolver contentResolver) {
		String[] projection = { ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME };

		Cursor cursor = contentResolver.query(
				ContactsContract.Data.CONTENT_URI,
				projection,
				ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + " = ?",
				new String[] { forename + " " + lastname },
				null);

		return cursor;
	}

	/**
	 * Tries the numbers in array order through the PhoneLookup filter URI; the first number that
	 * finds a contact wins and ends the loop. Uri.encode is needed because the number becomes a
	 * path segment. An IllegalArgumentException for one number is logged and the next number is
	 * tried. Returns null for a null array, no context, or no match.
	 */
	private String getContactIdFromNumber(String[] contactNumbers) {
		String uContactNum = "";
		String contactId = null;

		if (contactNumbers == null || mContext == null) {
			return null;
		}

		for (int i = 0; i <= (contactNumbers.length - 1); i++) {
			uContactNum = contactNumbers[i];
			try {
				Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(uContactNum));
				String[] projection = new String[] { ContactsContract.Contacts._ID };

				Cursor cursor = mContext.getContentResolver().query(
						contactUri,
						projection, null, null, null);

				// it should only be one contact
				if (cursor.moveToNext()) {
					contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					cursor.close();
					break;
				}
				cursor.close();
			} catch (IllegalArgumentException e) {
				Log.e(TAG, String.valueOf(e));
			}
		}
		return contactId;
	}

	/**
	 * Collects every phone number of the contact. The id is concatenated into the selection, so a
	 * null id yields "contact_id = null"; in SQL that matches no row, giving an empty list, and
	 * every scanned number of a new contact is inserted.
	 */
	private ArrayList<String> getPhone(String contactId, ContentResolver resolver) {
		ArrayList<String> phoneNumbers = new ArrayList<String>();
		Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = " + contactId, null, null);

		while (cursor.moveToNext()) {
			phoneNumbers.add(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
		}
		cursor.close();
		return phoneNumbers;
	}

	/**
	 * Returns null when the id is null or the query throws IllegalArgumentException. addContacts
	 * treats null as nothing to compare against and inserts the address.
	 */
	private ArrayList<String> getMail(String contactId, ContentResolver resolver) {
		ArrayList<String> mails = null;

		if (contactId != null) {
			mails = new ArrayList<String>();
			String[] projection = { ContactsContract.CommonDataKinds.Email.DATA };

			try {
				Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, "contact_id = " + contactId, null, null);

				int idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

				while (cursor.moveToNext()) {
					String mail = cursor.getString(idx);
					mails.add(mail);
				}
				cursor.close();

			} catch (IllegalArgumentException e) {
				Log.e(TAG, String.valueOf(e));
				mails = null;
			}
		}
		return mails;
	}

	/**
	 * Company names of the contact, read from Data rows filtered by contact id and the
	 * Organization MIME type, both bound as arguments. Returns null on a null id or
	 * IllegalArgumentException.
	 */
	private ArrayList<String> getOrg(String contactId, ContentResolver resolver) {
		ArrayList<String> orgs = null;

		if (contactId != null) {
			orgs = new ArrayList<String>();
			String[] selectionArgs = { contactId, Organization.CONTENT_ITEM_TYPE };
			try {
				Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", selectionArgs, null);

				while (cursor.moveToNext()) {
					String mail = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
					orgs.add(mail);
				}
				cursor.close();

			} catch (IllegalArgumentException e) {
				Log.e(TAG, String.valueOf(e));
				orgs = null;
			}
		}
		return orgs;
	}

	/**
	 * Website URLs of the contact, filtered like getOrg but by the Website MIME type; returns null
	 * on the same conditions.
	 */
	private ArrayList<String> getURL(String contactId, ContentResolver resolver) {
		ArrayList<String> webs = null;

		if (contactId != null) {
			webs = new ArrayList<String>();
			String[] selectionArgs = { contactId, Website.CONTENT_ITEM_TYPE };
			try {
				Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", selectionArgs, null);

				while (cursor.moveToNext()) {
					String url = cursor.getString(cursor.getColumnIndex(Website.URL));
					webs.add(url);
				}
				cursor.close();

			} catch (IllegalArgumentException e) {
				Log.e(TAG, String.valueOf(e));
				webs = null;
			}
		}
		return webs;
	}

	/**
	 * Builds the name used for the display-name lookup from the first names entry only. Example:
	 * names[0] "*anna schmidt*" with title "Dr." is trimmed to "anna schmidt" and becomes "Dr.
	 * anna schmidt". Without a title it becomes "Anna schmidt". Only the first character of the
	 * whole string is upper-cased.
	 */
	private String getDisplayName(AddressBookParsedResult addressBookParsedResult) {

		if ((addressBookParsedResult.getNames() != null)
				&& (addressBookParsedResult.getNames().length > 0)) {
			String trimmedUpper = trimToLetter(addressBookParsedResult.getNames()[0]);
			if (trimmedUpper != null && trimmedUpper.length() > 0) {
				if (addressBookParsedResult.getTitle() != null && !addressBookParsedResult.getTitle().isEmpty()) {
					trimmedUpper = addressBookParsedResult.getTitle() + " " + trimmedUpper;
				}
				// The length check leaves a one-character name unchanged.
				if (trimmedUpper.length() > 1 && Character.isLetter(trimmedUpper.charAt(0))) {
					trimmedUpper = Character.toUpperCase(trimmedUpper.charAt(0)) + trimmedUpper.substring(1, trimmedUpper.length());
				}
				return trimmedUpper;
			}
		}

		return null;
	}

	/**
	 * Collects the StructuredPostal.STREET column of each Data row of the contact; rows that have
	 * no value there add null. A null id gives "contact_id = null", so the list comes back empty.
	 */
	private ArrayList<String> getStreets(String contactId, ContentResolver resolver) {
		ArrayList<String> streets = new ArrayList<String>();

		Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + " = " + contactId, null, null);

		while (cursor.moveToNext()) {
			String street = cursor.getString(cursor.getColumnIndex(StructuredPostal.STREET));
			streets.add(street);
		}
		cursor.close();
		return streets;
	}

	/**
	 * Saves the stored scan. It merges only when the caller asks for it and a lookup found a
	 * contact; otherwise it creates a new one. Does nothing if neither the field nor the listener
	 * supplies a scan.
	 */
	public void newOrMergeContact(boolean merge) {
		// fall back to the listener's copy of the scanned contact
		if (mAdressBookParsedResult == null && mContactChangesListener != null) {
			mAdressBookParsedResult = mContactChangesListener.getAdressBookParsedResult();
		}

		if (mAdressBookParsedResult != null) {

			if (merge && mContactId != null) {
				addContacts(mAdressBookParsedResult, mContactId);
			} else {
				addContacts(mAdressBookParsedResult, null);
			}
		}
	}

	/**
	 * id is an aggregate contact id, or null for a new contact. All inserts are collected into one
	 * list and sent in one applyBatch call; values the existing contact already has are skipped.
	 */
	private void addContacts(AddressBookParsedResult contact, String id) {
		String contactId = null;
		String rawContactId = id;
		if (mContext == null) {
			return;
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Always 0: the RawContacts insert, when present, is the first operation, so the back
		// references below resolve to the id it generates.
		int rawContactInsertIndex = operations.size();
		Boolean isNewContact = false;
		if (id != null) {
			isNewContact = true;
			// A merge writes into the first raw contact of the aggregate. getRawContactId falls
			// back to the contact id when no raw row is found.
			rawContactId = getRawContactId(id);
			contactId = id;
		}
		String forename = (getForeName(contact) != null) ? getForeName(contact) : null;
		String lastname = (getLastName(contact) != null) ? getLastName(contact) : null;

		// create a new raw contact unless merging into an existing one
		ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
		// Null only for a new contact. A merge adds no RawContacts or name rows and keeps the
		// existing name.
		if (rawContactId == null) {
			op.withValue(RawContacts.ACCOUNT_TYPE, null);
			op.withValue(RawContacts.ACCOUNT_NAME, null);
			operations.add(op.build());

			// add name, only for a new raw contact; a merged contact keeps its existing name
			op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			op.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
			op.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			op.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, contact.getTitle());
			op.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, forename);
			op.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastname);
			operations.add(op.build());
		}

		// add phone numbers
		String[] phones = contact.getPhoneNumbers();
		String[] phoneTypes = contact.getPhoneTypes();

		if (phones != null) {
			for (int i = 0; i < phones.length; i++) {
				String phone = phones[i];
				// A number already on the contact is skipped. For a new contact contactId is null,
				// so the list is empty and every number is added.
				if (getPhone(contactId, mContext.getContentResolver()) != null && phone != null && !getPhone(contactId, mContext.getContentResolver()).contains(phone)) {

					String iPhoneType = null;
					if (phoneTypes != null && phoneTypes.length > i) {
						iPhoneType = phoneTypes[i];
					}
					// Type mapping, with TYPE_WORK as the default. Examples: "VOICE,CELL" gives
					// TYPE_MOBILE, "VOICE,HOME" gives TYPE_HOME, "FAX,HOME" gives TYPE_FAX_HOME,
					// and "WORK" or a null type stays TYPE_WORK. The FAX check runs second, so a
					// type with both VOICE and FAX ends up as a fax type.
					int pTyp = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
					if (iPhoneType != null) {
						if (iPhoneType.contains("VOICE")) {
							if (iPhoneType.contains("HOME")) {
								pTyp = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
							} else if (iPhoneType.contains("CELL")) {
								pTyp = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
							} else {
								pTyp = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
							}
						}
					}
					if (iPhoneType != null && (iPhoneType.contains("FAX"))) {
						if (iPhoneType.contains("HOME")) {
							pTyp = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
						} else {
							pTyp = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
						}
					}

					op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					// A merge points at the existing raw contact id; a new contact uses the back
					// reference to operation 0. The address, email, URL and organization inserts
					// below follow the same rule.
					if (rawContactId != null) {
						op.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
					} else {
						op.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
					}
					op.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
					op.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, pTyp);
					op.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
					operations.add(op.build());
				}

			}
		}

		// add address details
		String[] addresses = contact.getAddresses();
		String[] addressTypes = contact.getAddressTypes();
		int aTyp = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;

		if (addresses != null && addresses.length > 0) {
			for (int i = 0; i < addresses.length; i++) {
				String add = addresses[i];
				// Duplicates are judged by street alone, so an address whose street already exists
				// on the contact is skipped even if its city differs. An address with no parsed
				// street is not inserted.
				PostalAddress postalAddress = new PostalAddress(add);

				if (getStreets(contactId, mContext.getContentResolver()) != null && postalAddress.getStreet() != null && !getStreets(contactId, mContext.getContentResolver()).contains(postalAddress.getStreet())) {
					String iAddressType = null;
					if (addressTypes != null && addressTypes.length > i) {
						iAddressType = addressTypes[i];
					}
					// "home" matches in any case, and the "WORK" types built by getParsedAddress
					// map to TYPE_WORK.
					if (iAddressType != null && iAddressType.toLowerCase(Locale.ROOT).contains("home")) {
						aTyp = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
					} else {
						aTyp = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
					}

					op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					if (rawContactId != null) {
						op.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
					} else {
						op.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
					}
					op.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
					op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, aTyp);
					op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, postalAddress.getCity());
					op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postalAddress.getPostCode());
					op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, postalAddress.getStreet());
					op.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, postalAddress.getCountry());
					operations.add(op.build());
				}
			}
		}

		// add email
		String[] emails = contact.getEmails();
		if (emails != null) {
			for (int i = 0; i < emails.length; i++) {
				String email = emails[i];
				// Reloaded for each email; a null list, from a new contact or a failed query, lets
				// the email be inserted.
				ArrayList<String> ems = getMail(contactId, mContext.getContentResolver());

				if (email != null && (ems == null || (ems != null && !ems.contains(email)))) {
					op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					if (rawContactId != null) {
						op.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
					} else {
						op.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
					}
					op.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
					// Every scanned email is stored with the work type, whatever type the scan
					// carried.
					op.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
					op.withValue(ContactsContract.CommonDataKinds.Email.DATA, email);
					operations.add(op.build());
				}
			}
		}

		// add url details
		String[] urls = contact.getURLs();
		if (urls != null && urls.length > 0) {
			for (String url : urls) {
				ArrayList<String> ems = getURL(contactId, mContext.getContentResolver());

				if (url != null && (ems == null || (ems != null && !ems.contains(url)))) {
					op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					if (rawContactId != null) {
						op.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
					} else {
						op.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
					}
					op.withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
					// Websites are likewise always stored with the work type.
					op.withValue(Website.TYPE, Website.TYPE_WORK);
					op.withValue(Website.URL, url);
					operations.add(op.build());
				}
			}
		}

		String org = contact.getOrg();

		// add org details
		ArrayList<String> orgs = getOrg(contactId, mContext.getContentResolver());

		// Only the single organization string is stored, and only when no COMPANY value of the
		// contact equals it exactly.
		if (org != null && (orgs == null || (orgs != null && !orgs.contains(org)))) {
			op = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			if (rawContactId != null) {
				op.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			} else {
				op.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex);
			}
			op.withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			op.withValue(Organization.COMPANY, contact.getOrg());

			operations.add(op.build());
		}

		ContentProviderResult[] results = null;
		try {
			// On failure a toast is shown and no contact view is opened.
			results = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
		} catch (RemoteException e) {
			Toast.makeText(mContext, "RemoteException", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return;
		} catch (OperationApplicationException e) {
			Toast.makeText(mContext, "OperationApplicationException", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return;
		}

		Intent view = new Intent(Intent.ACTION_VIEW);
		Uri uri = null;
		// contactId is null exactly when no merge target was given, i.e. a new contact was
		// inserted.
		if (contactId == null) {
			// For a new contact, the raw contact inserted first in the batch is taken as the
			// created one and kept in mContactId to build the view URI.
			if (results.length > 0 && results[0].uri != null) {
				mContactId = results[0].uri.getLastPathSegment();
				uri = Uri.withAppendedPath(RawContacts.CONTENT_URI, mContactId);
			}
		} else {
			// On a merge mContactId still holds the id passed in, so the view opens its first raw
			// contact.
			uri = Uri.withAppendedPath(RawContacts.CONTENT_URI, getRawContactId(mContactId));
		}

		if (uri != null) {
			view.setData(uri);
			mContext.startActivity(view);
		}
		// forget the matched contact
		mContactId = null;
		// State is cleared before cancel so the next scan starts without a match.
		if (mContactChangesListener != null) {
			mContactChangesListener.cancel();
		}
	}

	/**
	 * Returns every word but the last, each edge-trimmed and capitalized, joined by single spaces.
	 * Words come from SortUtils.splitWords. Example: "anna maria schmidt" gives "Anna Maria". A
	 * single-word name, or one where no leading word starts with a letter, gives null.
	 */
	private String getForeName(AddressBookParsedResult contact) {
		String foreName = "";

		if (contact.getNames() != null && contact.getNames().length > 0) {

			String lastName = trimToLetter(contact.getNames()[0]);

			if (lastName != null && lastName.length() > 0) {

				String[] names = SortUtils.splitWords(lastName);

				if (names.length >= 2) {

					for (int i = 0; i <= (names.length - 2); i++) {
						if (names[i] != null && names[i].length() >= 1 && Character.isLetter(names[i].charAt(0))) {
							lastName = trimToLetter(names[i]);
							String temp = Character.toUpperCase(lastName.charAt(0)) + lastName.substring(1, lastName.length());
							foreName += trimToLetter(temp) + " ";
						}
					}

					if (foreName.length() > 0) {
						return foreName.substring(0, foreName.length() - 1);
					} else {
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the last word, edge-trimmed, with its first letter upper-cased. Example: "anna maria
	 * schmidt" gives "Schmidt", and a lone "schmidt" also gives "Schmidt", so a one-word name
	 * becomes a last name. A trimmed last word that starts with a space is returned unchanged.
	 */
	private String getLastName(AddressBookParsedResult contact) {
		if (contact.getNames() != null) {
			String lastName = trimToLetter(contact.getNames()[0]);
			if (lastName != null && lastName.length() > 0) {
				String[] names = SortUtils.splitWords(lastName);
				if (names.length >= 1) {
					lastName = trimToLetter(names[names.length - 1]);
					if (lastName.length() >= 1 && Character.isLetter(lastName.charAt(0))) {
						return Character.toUpperCase(lastName.charAt(0)) + lastName.substring(1, lastName.length());
					}
					return lastName;
				}
			}
		}
		return null;
	}

	/**
	 * Maps an aggregate contact id to the id of the first raw contact the provider returns for it.
	 * Falls back to the given id when there is no context or no raw row.
	 */
	private String getRawContactId(String contactId) {
		String rawContactId = contactId;

		if (mContext != null) {
			String[] projection = new String[] { ContactsContract.RawContacts._ID };
			String selection = ContactsContract.RawContacts.CONTACT_ID + "=?";
			String[] selectionArgs = new String[] { String.valueOf(contactId) };
			Cursor cursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
			if (cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex(ContactsContract.RawContacts._ID);
				rawContactId = cursor.getString(idIndex);
			}
			cursor.close();
		}
		return rawContactId;
	}

	/**
	 * Strips leading and trailing runs of characters that are neither ASCII letters nor
	 * whitespace; inner characters are kept. Example: "**O'Brien!" gives "O'Brien". Only a-z and
	 * A-Z count as letters here. An empty input returns null, and null is passed through.
	 */
	private String trimToLetter(String value) {

		if (value != null) {
			if (value.length() > 0) {
				value = value.replaceAll("^[^a-zA-Z\\s]+|[^a-zA-Z\\s]+$", "");
			} else {
				value = null;
			}
		}

		return value;
	}

	/**
	 * Splits on '|', keeping trailing empty fields because of the -1 limit, and needs at least
	 * five fields. Example: "A1|Dr.|Anna|Schmidt|Org" gives "A1". Fewer fields or null text give
	 * null.
	 */
	public String getParsedTicketNumber(String text) {

		String[] parts = null;

		if (text != null) {
			parts = (text != null) ? text.split("\\|", -1) : null;

			if (parts != null && parts.length >= 5) {
				return parts[0];
			}
		}

		return null;
	}

	/**
	 * Builds a result with one name, phone, email and address, each only when present. Each
	 * present field gets the type "WORK", which addContacts maps to TYPE_WORK. The salutation
	 * becomes the title that getDisplayName puts before the name.
	 */
	public AddressBookParsedResult getParsedAddress(TicketContact contact) {

		String[] empty = {};
		String[] work = { "WORK" };

		String[] emails = null;
		String[] emailTypes = null;

		String[] names = { buildDisplayName(contact.getFirstName(), contact.getLastName()) };
		// buildAddress always joins four parts with newlines, so even all-null fields give
		// "\n\n\n". That string is not empty, so one address and the "WORK" type are always added.
		String address = buildAddress(contact.getStreet(), contact.getCity(), contact.getZip(), contact.getCountry());
		String pronunciation = null;
		String instantMessenger = null;
		String note = null;
		String[] addressTypes = empty;
		String[] phoneTypes = empty;

		emails = buildArray(contact.getEmail());
		if (isEmpty(contact.getEmail())) {
			emailTypes = empty;
		} else {
			emailTypes = work;
		}

		String company = contact.getCompany();
		String birthday = null;
		String title = contact.getSalutation();

		String[] phone = buildArray(contact.getPhone());
		if (isEmpty(contact.getPhone())) {
			phoneTypes = empty;
		} else {
			phoneTypes = work;
		}
		String[] addresses = buildArray(address);
		if (isEmpty(address)) {
			addressTypes = empty;
		} else {
			addressTypes = work;
		}

		// Arguments follow the zxing constructor order: names, nicknames, pronunciation, phones,
		// phone types, emails, email types, messenger, note, addresses, address types,
		// organization, birthday, title, URLs, geo.
		return new AddressBookParsedResult(names, empty, pronunciation, phone, phoneTypes, emails, emailTypes, instantMessenger, note, addresses, addressTypes, company, birthday, title, empty, empty);
	}

	private boolean isEmpty(String str) {
		return TextUtils.isEmpty(str);
	}

	/**
	 * Returns zero or one element and never null, so the loops in addContacts just see an empty
	 * array for a missing value.
	 */
	private String[] buildArray(String str) {
		if (!isEmpty(str)) {
			return new String[] { str };
		}
		return new String[] {};
	}

	/**
	 * Example: "Anna" and "Schmidt" give "Anna Schmidt", and only "Schmidt" gives "Schmidt". Both
	 * empty give "", which getDisplayName turns into null, leading to the missing-name dialog.
	 */
	private String buildDisplayName(String firstName, String lastName) {

		StringBuilder builder = new StringBuilder();

		if (!TextUtils.isEmpty(firstName)) {
			builder.append(firstName);
		}

		if (!TextUtils.isEmpty(lastName)) {

			if (builder.length() > 0) {
				builder.append(" ");
			}

			builder.append(lastName);
		}

		return builder.toString();
	}

	/**
	 * Fixed field order of street, city, zip, country, one per line. A null part becomes an empty
	 * line, so the line count never changes.
	 */
	private String buildAddress(String street, String location, String zip, String country) {
		return ((street == null) ? "" : street) + "\n"
				+ ((location == null) ? "" : location) + "\n"
				+ ((zip == null) ? "" : zip) + "\n"
				+ ((country == null) ? "" : country);
	}

	/**
	 * An address-book scan is passed through unchanged. Other scans are read as pipe-separated
	 * text: field 1 is the title, fields 2 and 3 joined by a space form the name, and field 4 is
	 * the organization. Example: "A1|Dr.|Anna|Schmidt|Org" gives the name "Anna Schmidt", title
	 * "Dr." and organization "Org". Fewer than five fields, or a null input, give null.
	 */
	public AddressBookParsedResult getParsedAddress(ParsedResult parsedResult) {

		String[] parts = null;

		AddressBookParsedResult result = null;

		if (parsedResult != null) {

			if (parsedResult.getType() == ParsedResultType.ADDRESSBOOK) {
				result = (AddressBookParsedResult) parsedResult;
			} else {
				String text = parsedResult.toString();
				parts = (text != null) ? text.split("\\|", -1) : null;

				if (parts != null && parts.length >= 5) {
					String[] empty = {};
					String[] names = { parts[2] + " " + parts[3] };
					result = new AddressBookParsedResult(names, empty, null, empty, empty, empty, empty, null, null, empty, empty, parts[4], null, parts[1], empty, empty);
				}
			}
		}

		return result;
	}

	/**
	 * Callback to the UI. showMergeOptions gets true when a lookup matched. cancel runs after a
	 * successful save. getAdressBookParsedResult supplies the scan when this manager has none
	 * stored.
	 */
	public interface ContactChangesListener {
		void showMergeOptions(Boolean bool);

		void cancel();

		AddressBookParsedResult getAdressBookParsedResult();
	}

}
