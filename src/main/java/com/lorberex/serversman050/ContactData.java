package com.lorberex.serversman050;

import java.util.ArrayList;

/**
 * One contact row of a search: its id, name, reading, photo, first number and type, and every
 * number of the contact that the search found.
 */
public class ContactData {

	private int id;
	private String name;
	private String yomi;
	private int photoId;
	private String number;
	private int type;
	private int numOfPhone;
	/**
	 * Only grows through setPhoneList; nothing here clears it, so one instance must not be reused
	 * for a second contact.
	 */
	private ArrayList<Object> phoneList = new ArrayList<Object>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getYomi() {
		return yomi;
	}

	/**
	 * The reading is the family name's reading followed by the given name's.
	 */
	public void setYomi(String last, String first) {
		// A null part counts as empty: ("Yamada", null) gives "Yamada", and two nulls give an
		// empty reading, never null.
		this.yomi = (last == null ? "" : last) + (first == null ? "" : first);
	}

	public int getPhotoId() {
		return photoId;
	}

	public void setPhotoId(int photoId) {
		this.photoId = photoId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getNumOfPhone() {
		return numOfPhone;
	}

	public void setNumOfPhone(int numOfPhone) {
		this.numOfPhone = numOfPhone;
	}

	/**
	 * Returns the live list rather than a copy, so a change made through it shows in this contact.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList getPhoneList() {
		return phoneList;
	}

	/** Adds one number of the contact to its list. */
	public void setPhoneList(Object phone) {
		phoneList.add(phone);
	}
}
