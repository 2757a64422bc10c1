/*
 * Plain holder for one message record: id, sender, time text, two numeric type codes and message
 * text. fromJson sets the id from its argument, resets the other fields to empty strings and
 * zeros, and then calls updateFromJson, which overwrites only the fields whose keys are present in
 * the map with non-null values. The order of the fields array drives that lookup.
 */
package kz.selmetor.mtrade.db;

import java.util.Map;

public class CDTSMessageObject {
	private Long id;
	private String from;
	private String time;
	private Long typeOne;
	private Long typeTwo;
	private String msg;
	/**
	 * updateFromJson pre-increments its index before each read, starting from 1, so "id" at index
	 * 0 is never read from the map, and inserting a name here shifts every later mapping.
	 */
	public static String[] fields = new String[] {
		"id",
		"from",
		"time",
		"typeOne",
		"typeTwo",
		"msg",
	};
		
	public CDTSMessageObject() {	
	}

	public CDTSMessageObject(Long id, String from, String time, Long typeOne, Long typeTwo, String msg) {
		this.id = id;
		this.from = from;
		this.time = time;
		this.typeOne = typeOne;
		this.typeTwo = typeTwo;
		this.msg = msg;
	}

	public CDTSMessageObject(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public Long getTypeOne() {
		return typeOne;
	}
	public void setTypeOne(Long typeOne) {
		this.typeOne = typeOne;
	}
	public Long getTypeTwo() {
		return typeTwo;
	}
	public void setTypeTwo(Long typeTwo) {
		this.typeTwo = typeTwo;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	/**
	 * A key that is absent or null in the map leaves these defaults in place.
	 */
	public CDTSMessageObject fromJson(Long valId, Map<String, Object> con) {
		id = valId;
		from = "";
		time = "";
		typeOne = 0l;
		typeTwo = 0l;
		msg = "";
		updateFromJson(con);
		return this;
	}
	public void updateFromJson(Map<String, Object> con) {
		int i = 0;
		// ++i runs in the condition and the value reuses the same i; here i becomes 1, so both
		// read "from".
		from = con.get(fields[++i]) != null ? con.get(fields[i]).toString() : from;
		time = con.get(fields[++i]) != null ? con.get(fields[i]).toString() : time;
		// Long.parseLong on toString accepts 3 or "3" but throws NumberFormatException on "3.0".
		typeOne = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : typeOne;
		typeTwo = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : typeTwo;
		msg = con.get(fields[++i]) != null ? con.get(fields[i]).toString() : msg;
	}
	
}
