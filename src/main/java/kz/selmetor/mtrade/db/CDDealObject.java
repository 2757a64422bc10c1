/*
 * Holds one session deal row and fills it from a decoded JSON map, while CDDealObjectDao stores
 * the same ten fields in SQLite. fromJson first sets every field to a default and then calls
 * updateFromJson. updateFromJson reads the keys named in the fields array by position, so
 * inserting or moving a key means changing that array and the assignment order together. The id is
 * never read from the map: it comes from fromJson's argument, a constructor, or the DAO after
 * insert.
 */
package kz.selmetor.mtrade.db;

import java.util.Date;
import java.util.Map;

import kz.selmetor.mtrade.system.CoreHelper;

/**
 * A deal of the session: instrument, deal and order numbers, side (0 buy, 1 sell), status
 * (PortfolioView.TDealStatus), time, price, quantity and volume, filled from a decoded JSON map.
 */
public class CDDealObject {
	/**
	 * Row key. It is null until CDDealObjectDao.updateKeyAfterInsert stores the rowid SQLite
	 * assigned.
	 */
	private Long id;
	private Long instrId;
	private Long dealSerial;
	private Long ordSerial;
	private Long direct;
	private Long status;
	private Date dateTime;
	private Double price;
	private Long quantity;
	private Double volume;
	/**
	 * Key names read by updateFromJson by position; index 0 ("id") is never read from the map.
	 */
	public static String[] fields = new String[] {
		"id",
		"instrId",
		"dealSerial",
		"ordSerial",
		"direct",
		"status",
		"dateTime",
		"price",
		"quantity",
		"volume",
	};

	public CDDealObject() {
	}

	/**
	 * CDDealObjectDao.readEntity calls this with null for every NULL column, so loaded fields may
	 * be null even though fromJson never leaves them null.
	 */
	public CDDealObject(Long id, Long instrId, Long dealSerial, Long ordSerial, Long direct, Long status, Date dateTime, Double price, Long quantity, Double volume) {
		this.id = id;
		this.instrId = instrId;
		this.dealSerial = dealSerial;
		this.ordSerial = ordSerial;
		this.direct = direct;
		this.status = status;
		this.dateTime = dateTime;
		this.price = price;
		this.quantity = quantity;
		this.volume = volume;
	}

	public CDDealObject(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getInstrId() {
		return instrId;
	}
	public void setInstrId(Long instrId) {
		this.instrId = instrId;
	}
	public Long getDealSerial() {
		return dealSerial;
	}
	public void setDealSerial(Long dealSerial) {
		this.dealSerial = dealSerial;
	}
	public Long getOrdSerial() {
		return ordSerial;
	}
	public void setOrdSerial(Long ordSerial) {
		this.ordSerial = ordSerial;
	}
	public Long getDirect() {
		return direct;
	}
	public void setDirect(Long direct) {
		this.direct = direct;
	}
	public Long getStatus() {
		return status;
	}
	public void setStatus(Long status) {
		this.status = status;
	}
	public Date getDateTime() {
		return dateTime;
	}
	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}
	public Double getPrice() {
		return price;
	}
	public void setPrice(Double price) {
		this.price = price;
	}
	public Long getQuantity() {
		return quantity;
	}
	public void setQuantity(Long quantity) {
		this.quantity = quantity;
	}
	public Double getVolume() {
		return volume;
	}
	public void setVolume(Double volume) {
		this.volume = volume;
	}
	/**
	 * Defaults every field before merging the map.
	 */
	public CDDealObject fromJson(Long valId, Map<String, Object> con) {
		id = valId;
		instrId = 0l;
		dealSerial = 0l;
		ordSerial = 0l;
		// A map without direct leaves the deal at 0, which the class comment reads as a buy.
		direct = 0l;
		status = 0l;
		// A map without dateTime keeps the time of this call.
		dateTime = new Date();
		price = 0d;
		quantity = 0l;
		volume = 0d;
		updateFromJson(con);
		return this;
	}
	/**
	 * Partial update: a missing or null key keeps the field's current value; dates are epoch
	 * milliseconds.
	 */
	public void updateFromJson(Map<String, Object> con) {
		int i = 0;
		// ++i moves to the next key before each read, starting at fields[1], and the same i is
		// reused in the parse. Example: a map holding only status 2 and price "100.5" sets status
		// (index 5) and price (index 7), since toString lets both a number and numeric text
		// through, and leaves every other field unchanged.
		instrId = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : instrId;
		dealSerial = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : dealSerial;
		ordSerial = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : ordSerial;
		direct = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : direct;
		status = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : status;
		// dateTime is read as epoch milliseconds. Text that is not a whole number makes
		// Long.parseLong throw NumberFormatException, so the fields after this one keep their old
		// values.
		dateTime = con.get(fields[++i]) != null ? new Date(Long.parseLong(con.get(fields[i]).toString())) : dateTime;
		price = con.get(fields[++i]) != null ? CoreHelper.parseDouble(con.get(fields[i]).toString()) : price;
		quantity = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : quantity;
		volume = con.get(fields[++i]) != null ? CoreHelper.parseDouble(con.get(fields[i]).toString()) : volume;
	}

}
