/*
 * Shows a detail screen for one contact, which may be an exhibitor, agency or event contact,
 * handed over in a Bundle by one of the static factories. onCreate reads the parcelled contact
 * plus an exhibitor name or event id back from the arguments. onCreateView inflates the layout,
 * binds every view and then calls handleUI, which fills the collapsing app bar and each
 * information row. Small per-type helpers choose the value for each row through instanceof checks
 * and return null for types without that field, and a null or empty value hides the row. Tapping
 * phone, mobile or fax opens the dialer, mail sends, and the website opens a link.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.AgencyContact;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.EventContact;
import com.misalia.messefrankfurt.model.ExhibitorContact;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.utils.StringUtils;
import com.misalia.messefrankfurt.utils.TintUtils;

public class ContactPersonDetailsFragment extends AbstractBaseFragment implements View.OnClickListener {
	/**
	 * Argument keys. EXHIBITOR_NAME is written only by the exhibitor and agency factories and
	 * EVENT_ID only by the event factory, so the key not written reads back as null in onCreate.
	 */
	private static final String CONTACT_OBJECT = "contact_object";
	private static final String EVENT_ID = "event_id";
	private static final String EXHIBITOR_NAME = "exhibitor_name";

	private View mToolbarImageLayout;
	private View mToolbarDivider;
	private CommonAppBarController mAppBarController;
	private ImageView mBackButton;

	/**
	 * Kept as the common IListContent; its concrete class decides which rows handleUI fills and
	 * which title, address and image URL rules apply.
	 */
	private IListContent mContact;
	private String mEventId;
	private String mExhibitorName;

	private View mPhoneLayout;
	private TextView mPhoneText;
	private View mMobileLayout;
	private TextView mMobileText;
	private View mMailLayout;
	private TextView mMailText;
	private View mWebLayout;
	private TextView mWebText;
	private TextView mFaxText;

	private TextView mContactHeader;

	private ImageView mContactIcon;
	private TextView mContactText;
	private LinearLayout mContactLayout;
	private ImageView mAddressIcon;
	private TextView mAddressText;
	private LinearLayout mAddressLayout;

	private LinearLayout mContactVitaLayout;
	private TextView mContactVita;

	/**
	 * Builds the fragment through arguments rather than constructor fields, so the contact and
	 * name are read back in onCreate when the fragment is created.
	 */
	public static ContactPersonDetailsFragment newInstance(final ExhibitorContact contact, final String exhibitorName) {
		final Bundle arguments = new Bundle();
		arguments.putParcelable(CONTACT_OBJECT, contact);
		arguments.putString(EXHIBITOR_NAME, exhibitorName);
		final ContactPersonDetailsFragment fragment = new ContactPersonDetailsFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	public static ContactPersonDetailsFragment newInstance(final AgencyContact contact, final String exhibitorName) {
		final Bundle arguments = new Bundle();
		arguments.putParcelable(CONTACT_OBJECT, contact);
		arguments.putString(EXHIBITOR_NAME, exhibitorName);
		final ContactPersonDetailsFragment fragment = new ContactPersonDetailsFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Event variant: stores the event id instead of an exhibitor name, and getEvent later resolves
	 * it.
	 */
	public static ContactPersonDetailsFragment newInstance(final EventContact contact, final String eventId) {
		final Bundle arguments = new Bundle();
		arguments.putParcelable(CONTACT_OBJECT, contact);
		arguments.putString(EVENT_ID, eventId);
		final ContactPersonDetailsFragment fragment = new ContactPersonDetailsFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle arguments = getArguments();
		// Without arguments every field stays null, and handleUI then returns before touching any
		// view.
		if (arguments != null) {
			mContact = arguments.getParcelable(CONTACT_OBJECT);
			mExhibitorName = arguments.getString(EXHIBITOR_NAME);
			mEventId = arguments.getString(EVENT_ID);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container,
							 final Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.fragment_contact_person_details, container, false);

		mToolbarImageLayout = rootView.findViewById(R.id.toolbar_image_layout);
		mToolbarDivider = rootView.findViewById(R.id.toolbar_divider);
		// Fades the divider opposite to the app bar: alpha 1 gives divider alpha 0, alpha 0.25
		// gives 0.75.
		mAppBarController = new CommonAppBarController(rootView) {
			@Override
			public void onAlphaChanged(final float alpha) {
				super.onAlphaChanged(alpha);
				mToolbarDivider.setAlpha(1f - alpha);
			}
		};

		mBackButton = (ImageView) rootView.findViewById(R.id.backButton);
		mBackButton.setOnClickListener(this);

		mPhoneLayout = rootView.findViewById(R.id.layoutPhone);
		mPhoneText = (TextView) rootView.findViewById(R.id.textPhone);
		mMobileLayout = rootView.findViewById(R.id.layoutMobile);
		mMobileText = (TextView) rootView.findViewById(R.id.textMobile);
		mMailLayout = rootView.findViewById(R.id.layoutMail);
		mMailText = (TextView) rootView.findViewById(R.id.textMail);
		mWebLayout = rootView.findViewById(R.id.layoutWeb);
		mWebText = (TextView) rootView.findViewById(R.id.textWeb);

		mFaxText = (TextView) rootView.findViewById(R.id.textFax);
		mContactHeader = (TextView) rootView.findViewById(R.id.contactHeader);

		mContactIcon = (ImageView) rootView.findViewById(R.id.contactIcon);
		mContactText = (TextView) rootView.findViewById(R.id.contactText);
		mContactLayout = (LinearLayout) rootView.findViewById(R.id.contactLayout);
		mAddressIcon = (ImageView) rootView.findViewById(R.id.addressIcon);
		mAddressText = (TextView) rootView.findViewById(R.id.addressText);
		mAddressLayout = (LinearLayout) rootView.findViewById(R.id.addressLayout);

		mContactVitaLayout = (LinearLayout) rootView.findViewById(R.id.vitaLayout);
		mContactVita = (TextView) rootView.findViewById(R.id.vitaText);

		// Must run after all lookups above, since handleUI writes to every bound view field.
		handleUI();

		return rootView;
	}

	private void handleUI() {
		// With no contact the inflated layout is left as is, with every row still showing its
		// default content.
		if (mContact == null) {
			return;
		}

		final int brandColor = getHighlightColor();
		final MesseFrankfurtApp fairApp = getFairApp();

		// When getFairApp returns null nothing below runs, so no row is hidden or filled.
		if (fairApp != null) {
			String imageUrl = mContact.getDisplayIconUrl();
			if (!TextUtils.isEmpty(imageUrl)) {
				// Drops any query string, e.g. "img/a.png?w=100" becomes "img/a.png"; the question
				// mark is escaped because split takes a regex.
				imageUrl = imageUrl.split("\\?")[0];
			}

			// Event contacts get an event image URL and exhibitor contacts a download URL; agency
			// contacts keep the stripped value unchanged.
			if (getEventContact() != null) {
				imageUrl = getFairConfiguration().buildEventImageUrl(imageUrl);
			} else if (getExhibitorContact() != null) {
				imageUrl = getFairConfiguration().buildDownloadUrl(imageUrl);
			}

			// The image area is hidden when the final URL is null or empty, as it would be for a
			// contact with no icon.
			mToolbarImageLayout.setVisibility(!TextUtils.isEmpty(imageUrl) ? View.VISIBLE : View.GONE);
			mAppBarController.init(fairApp, null, imageUrl);
			// Both subtitle lines use the same text size.
			int subtitleSize = getResources().getDimensionPixelSize(R.dimen.subtitle_text_size);
			mAppBarController.setSubtitleSize1(subtitleSize);
			mAppBarController.setSubtitleSize2(subtitleSize);
			mAppBarController.setTitlePaddingEnd1(getResources().getDimensionPixelSize(R.dimen.common_padding));
			mAppBarController.setTitlePaddingEnd2(getResources().getDimensionPixelSize(R.dimen.toolbar_title_padding_end_1));

			final String title = buildName();
			mAppBarController.setTitle(title);

			mAppBarController.setSubtitle(mContact.getDisplaySubTitle());

			// Contact
			final String contact = buildContact();
			if (!TextUtils.isEmpty(contact)) {
				mContactText.setText(contact);
				TintUtils.tintImage(mContactIcon, brandColor);
			} else {
				mContactLayout.setVisibility(View.GONE);
			}

			// Address
			final String address = buildAddress();
			if (!TextUtils.isEmpty(address)) {
				mAddressText.setText(address);
				TintUtils.tintImage(mAddressIcon, brandColor);
			} else {
				mAddressLayout.setVisibility(View.GONE);
			}

			// The header shows when either block has text; an exhibitor contact, for which
			// buildContact returns null, still shows it if its address has any line.
			final boolean hasContactHeader = !TextUtils.isEmpty(contact) || !TextUtils.isEmpty(address);
			mContactHeader.setVisibility(hasContactHeader ? View.VISIBLE : View.GONE);

			// Vita
			final String vita = (mContact instanceof EventContact) ? ((EventContact) mContact).getVita() : null;
			if (vita != null && !vita.isEmpty()) {
				mContactVita.setText(Html.fromHtml(vita));
				mContactVita.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				mContactVitaLayout.setVisibility(View.GONE);
			}

			// Phone
			final String phone = getPhone();
			if (!TextUtils.isEmpty(phone)) {
				TintUtils.tintText(mPhoneText, brandColor);
				// The lambda captures the phone value read here, so a tap dials that value.
				mPhoneText.setOnClickListener(view -> {
					openPhone(phone);
				});
			} else {
				mPhoneLayout.setVisibility(View.GONE);
			}

			// Mobile
			final String mobile = getMobile();
			if (!TextUtils.isEmpty(mobile)) {
				TintUtils.tintText(mMobileText, brandColor);
				mMobileText.setOnClickListener(view -> {
					openPhone(mobile);
				});
			} else {
				mMobileLayout.setVisibility(View.GONE);
			}

			// FaxText
			final String fax = getFax();
			if (!TextUtils.isEmpty(fax)) {
				TintUtils.tintText(mFaxText, brandColor);
				mFaxText.setOnClickListener(view -> {
					openPhone(fax);
				});
			} else {
				// Fax has no wrapping layout, so only its text view is hidden.
				mFaxText.setVisibility(View.GONE);
			}

			TintUtils.tintText(mFaxText, brandColor);

			// Mail
			final String mail = getMail();
			if (!TextUtils.isEmpty(mail)) {
				TintUtils.tintText(mMailText, brandColor);
				mMailText.setOnClickListener(view -> {
					openMail(mail);
				});
			} else {
				mMailLayout.setVisibility(View.GONE);
			}

			// Website
			final String website = getWebsite();
			// A null or empty URL hides this row; any other URL keeps it.
			if (!TextUtils.isEmpty(website)) {
				TintUtils.tintText(mWebText, brandColor);
				mWebText.setOnClickListener(view -> {
					openLink(website, null);
				});
			} else {
				mWebLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Agency and event contacts supply a company URL; exhibitor contacts get null, which hides the
	 * website row.
	 */
	private String getWebsite() {
		if (mContact instanceof AgencyContact) {
			return ((AgencyContact) mContact).getCompanyUrl();
		}

		if (mContact instanceof EventContact) {
			return ((EventContact) mContact).getCompanyUrl();
		}

		return null;
	}

	/**
	 * Only agency contacts have a fax number.
	 */
	private String getFax() {
		if (mContact instanceof AgencyContact) {
			return ((AgencyContact) mContact).getCompanyFax();
		}
		return null;
	}

	/**
	 * Exhibitor contacts use their own email and agency contacts the company mail; event contacts
	 * return null and lose the mail row.
	 */
	private String getMail() {
		if (mContact instanceof ExhibitorContact) {
			return ((ExhibitorContact) mContact).getEmail();
		} else if (mContact instanceof AgencyContact) {
			return ((AgencyContact) mContact).getCompanyMail();
		}
		return null;
	}

	/**
	 * Only exhibitor contacts have a mobile number.
	 */
	private String getMobile() {
		if (mContact instanceof ExhibitorContact) {
			return ((ExhibitorContact) mContact).getMobile();
		}
		return null;
	}

	/**
	 * Exhibitor contacts use their personal phone and agency contacts the company phone.
	 */
	private String getPhone() {
		if (mContact instanceof ExhibitorContact) {
			return ((ExhibitorContact) mContact).getPhone();
		} else if (mContact instanceof AgencyContact) {
			return ((AgencyContact) mContact).getCompanyPhone();
		}
		return null;
	}

	/**
	 * Only agency contacts get a contact block: the company name added as a line, then salutation,
	 * title, first and last name added as words.
	 */
	private String buildContact() {
		if (mContact instanceof AgencyContact) {
			final AgencyContact contact = (AgencyContact) mContact;
			final String salutation = contact.getContactSalutation();
			final String title = contact.getContactTitle();
			final String firstName = contact.getContactFirstName();
			final String lastName = contact.getContactLastName();

			return StringUtils.builder()
					.addLine(contact.getCompanyName())
					.addWord(salutation)
					.addWord(title)
					.addWord(firstName)
					.addWord(lastName)
					.build();
		}
		return null;
	}

	/**
	 * Exhibitor contacts add six address lines; agency contacts add street, then zip and city as
	 * words, then country as a line; event contacts reuse their company string directly.
	 */
	private String buildAddress() {
		if (mContact instanceof ExhibitorContact) {
			ExhibitorContact contact = (ExhibitorContact) mContact;
			return StringUtils.builder()
					.addLine(contact.getAddressLineOne())
					.addLine(contact.getAddressLineTwo())
					.addLine(contact.getAddressLineThree())
					.addLine(contact.getAddressLineFour())
					.addLine(contact.getAddressLineFive())
					.addLine(contact.getAddressLineSix())
					.build();
		} else if (mContact instanceof AgencyContact) {
			final AgencyContact contact = (AgencyContact) mContact;
			return StringUtils.builder()
					.addLine(contact.getCompanyStreet())
					.addWord(contact.getCompanyZip())
					.addWord(contact.getCompanyCity())
					.addLine(contact.getCompanyCountryName())
					.build();
		} else if (mContact instanceof EventContact) {
			return ((EventContact) mContact).getCompany();
		}
		return null;
	}

	/**
	 * Supplies the app bar title: the exhibitor's name, the agency's company country name or the
	 * event contact's display title, and null for any other type.
	 */
	private String buildName() {
		if (mContact instanceof ExhibitorContact) {
			return ((ExhibitorContact) mContact).getName();
		} else if (mContact instanceof AgencyContact) {
			return ((AgencyContact) mContact).getCompanyCountryName();
		} else if (mContact instanceof EventContact) {
			return ((EventContact) mContact).getDisplayTitle();
		}
		return null;
	}

	@Override
	public void onClick(final View view) {
		// Only the back button is registered with this listener; the contact rows use their own
		// lambdas.
		if (view == mBackButton) {
			if (getLifecycleActivity() != null) {
				getLifecycleActivity().onBackPressed();
			}
		}
	}

	private void openPhone(final String phone) {
		// ACTION_DIAL opens the dialer with the number filled in, e.g. "tel:+49 69 123", without
		// placing the call; the tracking label is the contact's display title.
		startIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
		trackAction("exhibitors_phone", "21", mContact.getDisplayTitle());
	}

	private void openMail(final String mail) {
		// The mail string is parsed into a URI as it stands, with no scheme added here.
		startIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse(mail)));
		trackAction("exhibitors_email", "22", mContact.getDisplayTitle());
	}

	/**
	 * Resolves the stored event id through the data model manager; exhibitor and agency contacts
	 * have no id, so this returns null for them.
	 */
	public Event getEvent() {
		if (!TextUtils.isEmpty(mEventId)) {
			return getDataModelManager().getEvent(mEventId);
		}
		return null;
	}

	/**
	 * Typed accessors return null for any other contact type; handleUI uses the event and
	 * exhibitor ones to pick the image URL builder.
	 */
	public EventContact getEventContact() {
		return (mContact instanceof EventContact) ? (EventContact) mContact : null;
	}

	public ExhibitorContact getExhibitorContact() {
		return (mContact instanceof ExhibitorContact) ? (ExhibitorContact) mContact : null;
	}

	public AgencyContact getAgencyContact() {
		return (mContact instanceof AgencyContact) ? (AgencyContact) mContact : null;
	}

	@Override
	public int getFragmentType() {
		// Reports this screen to the base class as a details fragment.
		return TYPE_DETAILS;
	}

}
