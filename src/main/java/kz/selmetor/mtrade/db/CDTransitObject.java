/*
 * Holds one transit record as nullable wrappers: instrument id, transaction and order serials,
 * direction, status, timestamp, price, quantity, volume, remainder, expiry and account. fromJson
 * takes the id from its argument, sets every other field to a default (zero, empty string, or the
 * current time for dateTime), and then lets updateFromJson overlay the values found in a map.
 * updateFromJson walks the fields array by index, so the array order and the assignment order must
 * match. Fields whose keys are missing or null in the map keep their previous values.
 */
package kz.selmetor.mtrade.db;

import java.util.Date;
import java.util.Map;

import kz.selmetor.mtrade.system.CoreHelper;

public class CDTransitObject {
	private Long id;
	private Long instrId;
	private Long transSerial;
	private Long ordSerial;
	private Long direct;
	private Long status;
	private Date dateTime;
	private Double price;
	private Long quantity;
	private Double volume;
	private Long remainder;
	private Long expireDate;
	private String account;
	/**
	 * Index 0 "id" is skipped because updateFromJson pre-increments from 1; names from 1 to 12
	 * must stay in the same order as the assignments there.
	 */
	public static String[] fields = new String[] {
		"id",
		"instrId",
		"transSerial",
		"ordSerial",
		"direct",
		"status",
		"dateTime",
		"price",
		"quantity",
		"volume",
		"remainder",
		"expireDate",
		"account",
	};

	public CDTransitObject() {		
	}
	
	public CDTransitObject(Long id, Long instrId, Long transSerial, Long ordSerial, Long direct, Long status, Date dateTime, Double price, Long quantity, Double volume, Long remainder, Long expireDate, String account) {
		this.id = id;
		this.instrId = instrId;
		this.transSerial = transSerial;
		this.ordSerial = ordSerial;
		this.direct = direct;
		this.status = status;
		this.dateTime = dateTime;
		this.price = price;
		this.quantity = quantity;
		this.volume = volume;
		this.remainder = remainder;
		this.expireDate = expireDate;
		this.account = account;
	}

	public CDTransitObject(Long id) {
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
	public Long getTransSerial() {
		return transSerial;
	}
	public void setTransSerial(Long transSerial) {
		this.transSerial = transSerial;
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
	public Long getRemainder() {
		return remainder;
	}
	public void setRemainder(Long remainder) {
		this.remainder = remainder;
	}
	public Long getExpireDate() {
		return expireDate;
	}
	public void setExpireDate(Long expireDate) {
		this.expireDate = expireDate;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	/**
	 * Calling this resets all prior state, whereas updateFromJson alone keeps fields that the map
	 * does not mention.
	 */
	public CDTransitObject fromJson(Long valId, Map<String, Object> con) {
		id = valId;
		instrId = 0l;
		transSerial = 0l;
		ordSerial = 0l;
		direct = 0l;
		status = 0l;
		// The default timestamp is the moment fromJson runs, not zero, so a map without dateTime
		// yields the current time.
		dateTime = new Date();
		price = 0d;
		quantity = 0l;
		volume = 0d;
		remainder = 0l;
		expireDate = 0l;
		account = "";
		updateFromJson(con);
		return this;
	}
	public void updateFromJson(Map<String, Object> con) {
		int i = 0;
		// Each line increments i once in the condition and reuses it for the value; here i becomes
		// 1, so both read "instrId".
		instrId = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : instrId;
		transSerial = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : transSerial;
		ordSerial = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : ordSerial;
		// Integer-valued fields go through Long.parseLong on toString, so a map value such as 5.0,
		// whose text is "5.0", throws NumberFormatException.
		direct = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : direct;
		status = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : status;
		// The text is parsed as a long and handed to Date(long) as milliseconds since the epoch;
		// for example, "1000" gives one second after it.
		dateTime = con.get(fields[++i]) != null ? new Date(Long.parseLong(con.get(fields[i]).toString())) : dateTime;
		// Price and volume, at indexes 7 and 9, are parsed with CoreHelper.parseDouble rather than
		// Long.parseLong.
		price = con.get(fields[++i]) != null ? CoreHelper.parseDouble(con.get(fields[i]).toString()) : price;
		quantity = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : quantity;
		volume = con.get(fields[++i]) != null ? CoreHelper.parseDouble(con.get(fields[i]).toString()) : volume;
		remainder = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : remainder;
		expireDate = con.get(fields[++i]) != null ? Long.parseLong(con.get(fields[i]).toString()) : expireDate;
		// Account is taken as plain text at index 12, the last entry of fields.
		account = con.get(fields[++i]) != null ? con.get(fields[i]).toString() : account;
	}
	
}
