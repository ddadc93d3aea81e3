/*
 * Value object for one chat message: its text, sender, system value, unique id and time, plus the
 * incoming and reg flags. All fields are set once in the constructor and only read through
 * getters, since the class has no setters.
 */
package com.garvilio.skychat.skychatapp.model;

import java.util.Date;

public class ChatModel {

    private String mText;

    private String mSender;

    private String mSystem;

    private String mUnique;

    private Date mTime;

    private boolean mIncoming;

    private boolean mReg;

    /**
     * Parameters map one-to-one onto the fields in declaration order.
     */
    public ChatModel(final String text, final String sender, final String system, final String unique, final Date time, final boolean incoming,
    		final boolean reg) {
        mText = text;
        mSender = sender;
        mSystem = system;
        mUnique = unique;
        mTime = time;
        mIncoming = incoming;
        mReg = reg;
    }

    public String getText() {
        return mText;
    }

    public String getSender() {
        return mSender;
    }

    public String getSystem() {
		return mSystem;
	}

	public String getUnique() {
		return mUnique;
	}

	public Date getTime() {
        return mTime;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public boolean isReg() {
		return mReg;
	}
}
