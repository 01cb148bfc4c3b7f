package com.fenmetix.zms.data;

/**
 * Adds saved fenmetix flags to the base contact. The low byte holds the pairing type, 0x200 is the
 * sent-invite bit and 0xF000 holds the no-binary-message bits.
 */
public class Contact extends com.fenmetix.mms.data.Contact {
	//
	// Private flags that are saved in the CONTACT_THEME_ICONIZER_FLAGS_COLUMN. Please add any
	// new flags after existing flags, never modify the values
	//
	private static final int FENMETIX_PAIRED_FLAG               = 0x000000FF;
	private static final int SENT_INVITE_FLAG                 = 0x00000200;
    private static final int NO_BINARY_MSG_SUPPORT_FLAG       = 0x0000F000;

    public Contact(String number) {
		super(number);
    }

	/**
	 * @param contact
	 * 		The contact object to copy in the CTOR.
	 */
	public Contact(Contact contact) {
		super(contact);
		// Flags are copied after the base fields, so a copy keeps its pairing and invite state.
		mFenmetixFlags = contact.getFenmetixFlags();
	}

	@Override
	public int compareTo(com.fenmetix.mms.data.Contact that) {
		// Throws ClassCastException when the base contact is not this subclass.
		return compareTo((Contact) that);
	}

	/**
	 * @param that
	 * 		Is compared to <code>this</code>.
	 * 
	 * @return
	 * 		an integer < 0 if <code>this</code> is less than <code>that</code>,
	 * 		0 if they are equal, and > 0 if <code>this</code> is greater.
	 */
	public int compareTo(Contact that) {
		int comp = super.compareTo(that);
		if (comp == 0) {
			// Flags only break ties between contacts that the base comparison finds equal.
			comp = mFenmetixFlags - that.mFenmetixFlags;
		}

		return comp;
	}

	/** @return
	 * 		Returns the fenmetix saved flags.
	 */
	public int getFenmetixFlags() {
		return mFenmetixFlags;
	}

	/** @return
	 * 		Check if the contact is already FenmeTix paired. This is the same
	 * 		according to the {@link #getPairing()} method.
	 */
	public boolean isPaired() {
		return getPairing() != 0;
	}

	/** @return
	 * 		Returns true if the contact sent him an invite.
	 */
	public boolean isSentInvite() {
		return (mFenmetixFlags & SENT_INVITE_FLAG) == SENT_INVITE_FLAG;
	}

    public boolean isNoBinaryMessageContact() {
        int maskedFlag = mFenmetixFlags & NO_BINARY_MSG_SUPPORT_FLAG;
        // Any one of the four bits counts, though setNoBinarySupportClient always sets all four.
        return maskedFlag != 0;
    }

	/**
	 * @param sent
	 * 		Set or reset the sent invite flag.
	 */
	public void setSentInvite(boolean sent) {
		if (sent) {
			setFenmetixFlags(mFenmetixFlags | SENT_INVITE_FLAG);
		} else {
			setFenmetixFlags(mFenmetixFlags & ~SENT_INVITE_FLAG);
		}
	}

	/**
	 * @return Get the pairing type of the contact.
	 */
	public byte getPairing() {
		// Pairing types above 0x7F come back negative. isPaired only tests for non-zero, so they
		// still read as paired.
		return (byte) (mFenmetixFlags & FENMETIX_PAIRED_FLAG);
	}
	/**
	 * @param pairing
	 * 		Set the pairing type of the contact.
	 */
	public void setPairing(byte pairing) {
		boolean wasPaired = isPaired();
		int flags = mFenmetixFlags & ~FENMETIX_PAIRED_FLAG;
		// Masking drops the byte's sign extension, e.g. (byte) 0x80 is -128 but is stored as 0x80.
		flags |= (pairing & FENMETIX_PAIRED_FLAG);

		setFenmetixFlags(flags);

		if (isPaired()) {
			setSentInvite(true);		// paired, the contact sent an invite even non-fenmetix client
			// Keeps the flags set above even if the photo update changes this contact.
			int flagsBackup = mFenmetixFlags;
			ContactManager.getInstance().updateContactPhoto(this);
			mFenmetixFlags = flagsBackup;	// restore the flags
		}
		// Counts a contact only when it becomes paired.
		if (!wasPaired && isPaired()) {
			SettingsManager.getSharedInstance().addCountedPairedUser();
		}
	}

    public void setNoBinarySupportClient() {
        mFenmetixFlags |= NO_BINARY_MSG_SUPPORT_FLAG;
    }
}
